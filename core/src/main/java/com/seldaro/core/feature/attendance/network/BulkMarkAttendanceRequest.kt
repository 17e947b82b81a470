/*
 * Body for BULK_MARK_ATTENDANCE: many create requests plus the actor's id and role.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class BulkMarkAttendanceRequest(
    val createRequests: List<CreateAttendanceRequest> = emptyList(),
    val actorId: String = "",
    val actorRole: String = "",
)
