/*
 * Envelope for an updated business config; payload is null when the server sends none.
 */
package com.seldaro.core.feature.businessConfig.network

import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBusinessConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: BusinessConfig? = null,
)
