/*
 * Holds the outcome of an operation: completion and success flags, a result or an exception, and
 * at most one listener of each kind. The listener properties can only be set through the add
 * methods or by subclasses. execute is empty here, and nothing in this class calls the listeners.
 */
package com.belvovio.bms.core.tasks

open class ResultTask<T> {

    var onCompleteListener: OnCompleteListener? = null
        protected set

    var onSuccessListener: OnSuccessListener<T>? = null
        protected set

    var onFailureListener: OnFailureListener? = null
        protected set

    open var isComplete = false

    open var isSuccessful = false

    var result: T? = null

    var exception: Throwable? = null

    /**
     * Replaces any listener set earlier instead of adding to it. Returns this task so the calls
     * can be chained.
     */
    fun addOnCompleteListener(listener: OnCompleteListener): ResultTask<T> {
        this.onCompleteListener = listener
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): ResultTask<T> {
        this.onSuccessListener = listener
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): ResultTask<T> {
        this.onFailureListener = listener
        return this
    }

    open fun execute() {

    }
}
