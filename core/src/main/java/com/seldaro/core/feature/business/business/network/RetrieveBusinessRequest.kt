/*
 * Business lookup by user id, mobile and dial code.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBusinessRequest(
    val userId: String = "",
    val mobile: String = "",
    val dialCode: String = "",
)
