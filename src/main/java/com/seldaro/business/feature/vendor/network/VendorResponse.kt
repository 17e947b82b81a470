/*
 * Models a serialized vendor reply with status, message, event and an optional Vendor payload.
 */
package com.seldaro.business.feature.vendor.network

import com.seldaro.business.feature.vendor.model.Vendor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input fall back to empty strings and a null payload.
 */
@Serializable
data class VendorResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = "",
    @SerialName("event") val event: String = "",
    @SerialName("payload") val payload: Vendor? = null
)
