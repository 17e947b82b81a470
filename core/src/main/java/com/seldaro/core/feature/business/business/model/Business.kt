/*
 * A business record with contact details, gstNumber and panNumber, address id, notes, slug and
 * storefront data. storefrontEnabled and isDeleted are Int flags defaulting to 0, and
 * businessNumber is a Long.
 */
package com.seldaro.core.feature.business.business.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class Business(
    val name: String = "",
    val emailId: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val countryCode: String = "",
    val businessTypeId: String = "",
    val gstNumber: String = "",
    val panNumber: String = "",
    val businessNumber: Long = 0,
    val addressId: String = "",
    val noteOne: String = "",
    val noteTwo: String = "",
    val slug: String = "",
    val storefrontEnabled: Int = 0,
    val isDeleted: Int = 0,
    val userId: String = "",
) : BaseEntity()
