/*
 * Delete reply body: status is required, and a missing message key decodes as null.
 */
package com.seldaro.business.feature.business.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteBusinessResponse(
    @SerialName("status")
    val status: String,
    @SerialName("message")
    val message: String? = null
)
