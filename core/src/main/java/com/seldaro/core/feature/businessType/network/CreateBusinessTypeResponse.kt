/*
 * Envelope for a created business type; payload is null when absent.
 */
package com.seldaro.core.feature.businessType.network

import com.seldaro.core.feature.businessType.model.BusinessType
import kotlinx.serialization.Serializable

@Serializable
data class CreateBusinessTypeResponse(
    val status: String = "",
    val message: String = "",
    val payload: BusinessType? = null,
)
