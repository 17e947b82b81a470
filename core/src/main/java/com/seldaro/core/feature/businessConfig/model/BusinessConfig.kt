/*
 * Per-business currency settings: the currency id stored alongside its symbol and code.
 */
package com.seldaro.core.feature.businessConfig.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class BusinessConfig(
    val businessId: String = "",
    val currencyId: String = "",
    val currencySymbol: String = "",
    val currencyCode: String = "",
) : BaseEntity()
