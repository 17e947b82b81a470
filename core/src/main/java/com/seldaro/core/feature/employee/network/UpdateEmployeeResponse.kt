/*
 * Envelope for the updated employee with its user; payload is null when absent.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.employee.model.EmployeeWithUser
import kotlinx.serialization.Serializable

@Serializable
data class UpdateEmployeeResponse(
    val status: String = "",
    val message: String = "",
    val payload: EmployeeWithUser? = null,
)
