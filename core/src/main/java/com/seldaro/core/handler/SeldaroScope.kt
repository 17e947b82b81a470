package com.seldaro.core.handler

import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineExceptionHandler

object SeldaroScope {
    /** Logs an uncaught coroutine failure under [tag] instead of losing it. */
    fun loggingExceptionHandler(tag: String): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            SeldaroLogger.e(tag, "Uncaught coroutine failure: ${throwable.message}", throwable)
        }
}
