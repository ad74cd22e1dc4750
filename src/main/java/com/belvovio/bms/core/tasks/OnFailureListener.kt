/*
 * Single-method callback, usable as a lambda, that receives a failed task's error.
 */
package com.belvovio.bms.core.tasks

/**
 * Told the error of a [ResultTask] that failed.
 */
fun interface OnFailureListener {
    fun onFailure(exception: Throwable)
}
