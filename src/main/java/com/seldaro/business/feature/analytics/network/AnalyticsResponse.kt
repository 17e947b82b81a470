/*
 * Decodes an analytics JSON reply into a status code, a message and an optional payload that is
 * null when the key is absent.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsResponse(
    @SerialName("status")
    val status: Int,
    @SerialName("message")
    val message: String,
    @SerialName("payload")
    val payload: AnalyticsPayload? = null
)
