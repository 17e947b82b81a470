/*
 * Body for REGULARIZE_ATTENDANCE: new check-in and check-out times for one record, with a reason
 * and the requester.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class RegularizeAttendanceRequest(
    val attendanceId: String = "",
    val checkInTime: String = "",
    val checkOutTime: String = "",
    val reason: String = "",
    val requestedByUserId: String = "",
)
