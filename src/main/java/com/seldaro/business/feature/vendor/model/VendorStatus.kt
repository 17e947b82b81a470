/*
 * Lists the stages a vendor can be in, and each constant serializes under a name equal to its own
 * identifier.
 */
package com.seldaro.business.feature.vendor.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VendorStatus {
    @SerialName("SHORTLISTED") SHORTLISTED,
    @SerialName("CONTACTED") CONTACTED,
    @SerialName("BOOKED") BOOKED,
    @SerialName("CONFIRMED") CONFIRMED,
    @SerialName("PAID") PAID,
    @SerialName("CANCELLED") CANCELLED,
}
