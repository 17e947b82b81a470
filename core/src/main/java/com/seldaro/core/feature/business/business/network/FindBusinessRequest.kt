/*
 * Business lookup fields: name, dial code and mobile number.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class FindBusinessRequest(
    val name: String = "",
    val dialCode: String = "",
    val mobile: String = "",
)
