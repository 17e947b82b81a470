/*
 * Envelope for one found customer; payload is null when the server sends none.
 */
package com.seldaro.core.feature.customer.network

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.serialization.Serializable

@Serializable
data class FindCustomerResponse(
    val status: String = "",
    val message: String = "",
    val payload: Customer? = null,
)
