/*
 * Body for CHECK_OUT, naming only the attendance record by id.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class CheckOutRequest(
    val attendanceId: String = "",
)
