/*
 * Body for CREATE_ATTENDANCE, also used inside bulk marks. Status here is a plain string rather
 * than AttendanceStatus, and type defaults to REGULAR.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateAttendanceRequest(
    val userId: String = "",
    val businessId: String = "",
    val shiftId: String = "",
    val date: String = "",
    val checkInTime: String = "",
    val status: String = "",
    val type: String = "REGULAR",
    val notes: String = "",
    val markedBy: String = "",
    val markedByRole: String = "",
)
