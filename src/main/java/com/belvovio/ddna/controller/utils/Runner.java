/*
 * Starts actions away from the caller's thread. run starts a new thread, optionally with a
 * requested stack size in a "runnable" group. runDelayed runs the action once after delay
 * milliseconds on a new Timer.
 */
package com.belvovio.ddna.controller.utils;

import java.util.Timer;
import java.util.TimerTask;

public class Runner {
    public static void run(Runnable action) {
    	new Thread(action).start();
    }
    
    public static void run(Runnable action, int stackSize) {
    	new Thread(new ThreadGroup("runnable"),action,"runnable",stackSize).start();
    }

    public static void runDelayed(final Runnable action, int delay) {
    	
    	TimerTask tt = new TimerTask() {
                    public void run() { 
						action.run();
                    }
                };
        (new Timer()).schedule(tt, delay);
    }
}
