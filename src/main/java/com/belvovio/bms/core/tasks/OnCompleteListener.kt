/*
 * Single-method callback, usable as a Kotlin lambda, for a task that has finished.
 */
package com.belvovio.bms.core.tasks

/**
 * Told when a [ResultTask] has finished, whether it succeeded or failed.
 */
fun interface OnCompleteListener {
    fun onComplete(task: ResultTask<*>)
}
