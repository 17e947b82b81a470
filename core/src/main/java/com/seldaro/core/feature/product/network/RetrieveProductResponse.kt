/*
 * Wire shape of a product-list answer; missing status, message or payload decode to empty
 * defaults.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.feature.product.model.Product
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Product> = emptyList(),
)
