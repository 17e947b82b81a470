/*
 * Server envelope for one attendance record; payload is null when the server sends none.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.serialization.Serializable

@Serializable
data class AttendanceResponse(
    val status: String = "",
    val message: String = "",
    val payload: Attendance? = null,
)
