package com.belvovio.bit4utils.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Groups three coroutine dispatchers, defaulting to Main, Default and IO; each can be replaced
 * through the constructor.
 */
data class CoroutinesDispatcherProvider(
    val ui: CoroutineDispatcher = Dispatchers.Main,
    val computation: CoroutineDispatcher = Dispatchers.Default,
    val io: CoroutineDispatcher = Dispatchers.IO
)
