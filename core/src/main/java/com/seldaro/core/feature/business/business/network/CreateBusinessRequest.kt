/*
 * Body for creating a business: owner user id, type, contact details, address id and notes, with
 * name, businessName and storeName as separate fields.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateBusinessRequest(
    val businessTypeId: String = "",
    val userId: String = "",
    val name: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val countryCode: String = "",
    val emailId: String = "",
    val addressId: String = "",
    val businessName: String = "",
    val noteOne: String = "",
    val noteTwo: String = "",
    val storeName: String = "",
)
