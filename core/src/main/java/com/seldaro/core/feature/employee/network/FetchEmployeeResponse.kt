/*
 * Employees paired with their users; EmployeeWithUser.toEmployeeList turns a null list into an
 * empty one.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.employee.model.EmployeeWithUser
import kotlinx.serialization.Serializable

@Serializable
data class FetchEmployeeResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<EmployeeWithUser>? = null,
)
