/*
 * User lookup fields: email, phone and dial code.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class FindUserRequest(
    val email: String = "",
    val phone: String = "",
    val dialCode: String = "",
)
