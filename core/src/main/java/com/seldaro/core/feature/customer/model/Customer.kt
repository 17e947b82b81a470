/*
 * A customer of one business store, with group, contact details, bar code, and sale and payment
 * totals as Long values defaulting to 0.
 */
package com.seldaro.core.feature.customer.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val businessId: String = "",
    val storeId: String = "",
    val customerGroupId: String = "",
    val name: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val emailId: String = "",
    val barCode: String = "",
    val totalSale: Long = 0,
    val totalPayment: Long = 0,
) : BaseEntity()
