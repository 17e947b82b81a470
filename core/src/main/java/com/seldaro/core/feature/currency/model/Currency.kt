/*
 * A currency known by its symbol and code.
 */
package com.seldaro.core.feature.currency.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class Currency(
    val currencySymbol: String = "",
    val code: String = "",
) : BaseEntity()
