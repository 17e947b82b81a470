/*
 * Shared JSON settings: unknown keys are skipped, defaults are written, and invalid input values
 * fall back to defaults.
 */
package com.seldaro.core.network

import kotlinx.serialization.json.Json

object AppJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }
}
