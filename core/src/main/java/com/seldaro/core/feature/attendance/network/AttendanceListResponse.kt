/*
 * Server envelope for attendance lists; a missing payload decodes as an empty list.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.serialization.Serializable

@Serializable
data class AttendanceListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Attendance> = emptyList(),
)
