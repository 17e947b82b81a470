/*
 * Sends tagged messages to java.util.logging: d at FINE, which the default INFO level hides, w at
 * WARNING, and e at SEVERE with an optional throwable.
 */
package com.seldaro.core.log

import java.util.logging.Level
import java.util.logging.Logger

/** The module's log, one java.util.logging logger per tag. */
object SeldaroLogger {
    fun d(tag: String, msg: String) {
        Logger.getLogger(tag).fine(msg)
    }

    fun w(tag: String, msg: String) {
        Logger.getLogger(tag).warning(msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Logger.getLogger(tag).log(Level.SEVERE, msg, t)
    }
}
