/*
 * Filters for RETRIEVE_ATTENDANCE: business, user, a date or date range, and a limit that defaults
 * to 0.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAttendanceRequest(
    val businessId: String = "",
    val userId: String = "",
    val date: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val limit: Int = 0,
)
