/*
 * Envelope for job roles; the list is null when the server sends none.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.employee.model.JobRole
import kotlinx.serialization.Serializable

@Serializable
data class FetchJobRoleResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<JobRole>? = null,
)
