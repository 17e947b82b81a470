/*
 * Stats envelope whose payload maps names to numbers and is null when absent.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceStatsResponse(
    val status: String = "",
    val message: String = "",
    val payload: Map<String, Double>? = null,
)
