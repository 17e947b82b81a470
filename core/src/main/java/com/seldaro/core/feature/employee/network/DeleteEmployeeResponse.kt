/*
 * Status and message reply to an employee delete, with no payload.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteEmployeeResponse(
    val status: String = "",
    val message: String = "",
)
