/*
 * Body to set a business's currency by id, symbol and code.
 */
package com.seldaro.core.feature.businessConfig.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateBusinessConfigRequest(
    val businessId: String = "",
    val currencyId: String = "",
    val currencySymbol: String = "",
    val currencyCode: String = "",
)
