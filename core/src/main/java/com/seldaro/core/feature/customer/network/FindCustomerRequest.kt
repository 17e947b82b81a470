/*
 * Customer lookup by mobile and dial code within a business and store.
 */
package com.seldaro.core.feature.customer.network

import kotlinx.serialization.Serializable

@Serializable
data class FindCustomerRequest(
    val mobile: String = "",
    val dialCode: String = "",
    val businessId: String = "",
    val storeId: String = "",
)
