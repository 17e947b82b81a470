/*
 * Attendance states, serialized by constant name; Attendance uses PENDING as its default.
 */
package com.seldaro.core.feature.attendance.model

import kotlinx.serialization.Serializable

@Serializable
enum class AttendanceStatus {
    PRESENT,
    ABSENT,
    LATE,
    HALF_DAY,
    ON_LEAVE,
    HOLIDAY,
    WEEK_OFF,
    WORK_FROM_HOME,
    ON_DUTY,
    PENDING,
}
