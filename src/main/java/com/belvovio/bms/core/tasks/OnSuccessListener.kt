/*
 * Lambda-friendly callback whose result parameter is nullable, so null may arrive.
 */
package com.belvovio.bms.core.tasks

/**
 * Told the result of a [ResultTask] that succeeded.
 */
fun interface OnSuccessListener<T> {
    fun onSuccess(result: T?)
}
