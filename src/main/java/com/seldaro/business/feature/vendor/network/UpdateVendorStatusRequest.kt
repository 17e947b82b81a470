/*
 * Serializable request body that pairs a vendor id with the VendorStatus it should take.
 */
package com.seldaro.business.feature.vendor.network

import com.seldaro.business.feature.vendor.model.VendorStatus
import kotlinx.serialization.Serializable

@Serializable
data class UpdateVendorStatusRequest(
    val id: String,
    val status: VendorStatus
)
