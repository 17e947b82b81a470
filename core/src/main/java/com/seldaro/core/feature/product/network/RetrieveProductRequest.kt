/*
 * Body selecting the products of one business.
 */
package com.seldaro.core.feature.product.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductRequest(
    val businessId: String = "",
)
