/*
 * Body for CHECK_IN: user, business, shift and a location as a string.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class CheckInRequest(
    val userId: String = "",
    val businessId: String = "",
    val shiftId: String = "",
    val geoLocation: String = "",
)
