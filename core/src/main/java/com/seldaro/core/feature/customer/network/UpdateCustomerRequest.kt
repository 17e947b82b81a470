/*
 * Body to update a customer by id: group, business and store, contact details and bar code, plus a
 * user id and a device id.
 */
package com.seldaro.core.feature.customer.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCustomerRequest(
    val id: String = "",
    val customerGroupId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val name: String = "",
    val dialCode: String = "",
    val mobile: String = "",
    val emailId: String = "",
    val barCode: String = "",
    val deviceId: String = "",
)
