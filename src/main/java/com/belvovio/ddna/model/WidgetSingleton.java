/*
 * Lazily created single instance that also holds a WidgetSingleton reference set through
 * setObject.
 */
package com.belvovio.ddna.model;

public class WidgetSingleton {
    private static WidgetSingleton instance;
    private WidgetSingleton objectcall;
    private static Boolean isCreated = false;

    private WidgetSingleton(){}

    public void setObject(WidgetSingleton objectcall){
        this.objectcall = objectcall;
    }

    public WidgetSingleton getObject(){
        return this.objectcall;
    }

    /**
     * Sets the static isCreated flag to true only on the call that builds the instance; every
     * later call resets it to false.
     */
    public static synchronized WidgetSingleton getInstance(){
        if(instance == null){
            instance= new WidgetSingleton();
            isCreated = true;
        }else{
            isCreated = false;
        }
        return instance;
    }

    public Boolean getIsCreated(){
        return isCreated;
    }
}
