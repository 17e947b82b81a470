/*
 * Body for RETRIEVE_SHIFT, selecting shifts by business id.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveShiftRequest(
    val businessId: String = "",
)
