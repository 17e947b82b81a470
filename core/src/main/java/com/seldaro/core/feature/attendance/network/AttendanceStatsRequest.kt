/*
 * Body for ATTENDANCE_STATS: a business and a from-to range.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceStatsRequest(
    val businessId: String = "",
    val from: String = "",
    val to: String = "",
)
