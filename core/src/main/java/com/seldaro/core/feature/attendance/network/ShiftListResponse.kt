/*
 * Server envelope for shifts; a missing payload decodes as an empty list.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Shift
import kotlinx.serialization.Serializable

@Serializable
data class ShiftListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Shift> = emptyList(),
)
