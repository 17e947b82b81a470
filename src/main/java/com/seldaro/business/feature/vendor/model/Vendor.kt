/*
 * Serializable vendor record whose only own field, status, starts as SHORTLISTED.
 */
package com.seldaro.business.feature.vendor.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
    val status: VendorStatus = VendorStatus.SHORTLISTED,
) : BaseEntity()
