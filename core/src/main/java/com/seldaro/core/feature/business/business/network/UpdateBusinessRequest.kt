/*
 * Fields sent to update a business by id. storefrontEnabled is an Int flag defaulting to 0, and
 * the strings default to empty.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBusinessRequest(
    val businessId: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val emailId: String = "",
    val name: String = "",
    val addressId: String = "",
    val slug: String = "",
    val storefrontEnabled: Int = 0,
)
