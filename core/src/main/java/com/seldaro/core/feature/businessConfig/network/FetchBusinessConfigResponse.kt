/*
 * Envelope for business configs, a list even for one business; a missing payload decodes as empty.
 */
package com.seldaro.core.feature.businessConfig.network

import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import kotlinx.serialization.Serializable

@Serializable
data class FetchBusinessConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BusinessConfig> = emptyList(),
)
