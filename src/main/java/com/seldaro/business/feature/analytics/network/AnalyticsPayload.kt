/*
 * Counts and low-stock items, zero or empty when absent; SerialName pins each JSON key, so
 * renaming a property keeps it.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsPayload(
    @SerialName("customerCount")
    val customerCount: Long = 0,
    @SerialName("employeeCount")
    val employeeCount: Long = 0,
    @SerialName("lowStockProducts")
    val lowStockProducts: List<LowStockProductItem> = emptyList(),
)
