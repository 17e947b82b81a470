/*
 * Serializable envelope wrapping a list of Vendor items with status, message and event strings.
 */
package com.seldaro.business.feature.vendor.network

import com.seldaro.business.feature.vendor.model.Vendor
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to empty strings or an empty list.
 */
@Serializable
data class VendorListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<Vendor> = emptyList()
)
