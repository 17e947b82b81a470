/*
 * Request body that carries a single id, encoded as a JSON object with one id field.
 */
package com.seldaro.core.network

import kotlinx.serialization.Serializable

@Serializable
data class IdRequest(val id: String)
