/*
 * Paged customer fetch for a business and store: page defaults to 0 and pageSize to 50.
 */
package com.seldaro.core.feature.customer.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchCustomerRequest(
    val businessId: String = "",
    val storeId: String = "",
    val startKey: String = "",
    val page: Int = 0,
    val pageSize: Int = 50,
)
