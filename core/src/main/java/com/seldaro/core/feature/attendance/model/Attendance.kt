/*
 * One attendance record: user, business and shift, the date, status, type, notes and check times.
 * Status defaults to PENDING and the strings default to empty.
 */
package com.seldaro.core.feature.attendance.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class Attendance(
    val userId: String = "",
    val businessId: String = "",
    val shiftId: String = "",
    val attendanceDate: String = "",
    val status: AttendanceStatus = AttendanceStatus.PENDING,
    val type: String = "",
    val notes: String = "",
    val checkInTime: String = "",
    val checkOutTime: String = "",
) : BaseEntity()
