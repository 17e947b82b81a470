/*
 * Holds one low-stock product decoded from JSON, with each property read from the key of the same
 * name.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key is required because no property has a default, and stock and price must be whole
 * numbers.
 */
@Serializable
data class LowStockProductItem(
    @SerialName("productId")
    val productId: String,
    @SerialName("productName")
    val productName: String,
    @SerialName("currentStock")
    val currentStock: Long,
    @SerialName("price")
    val price: Long,
)
