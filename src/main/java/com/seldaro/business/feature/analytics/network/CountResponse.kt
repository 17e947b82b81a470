/*
 * Decodes a count reply in which every field has a default, so missing status, message or payload
 * keys become empty strings or zero.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("PropertyName")
@Serializable
internal data class CountResponse(
        @SerialName("status")
        val status: String = "",
        @SerialName("message")
        val message: String = "",
        @SerialName("payload")
        val payload: Long = 0
)
