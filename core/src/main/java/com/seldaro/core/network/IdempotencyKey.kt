/*
 * Returns a new random version 4 UUID string on each call.
 */
package com.seldaro.core.network

import java.util.UUID

object IdempotencyKey {
    fun fresh(): String = UUID.randomUUID().toString()
}
