/*
 * Body adding a user as an employee of a business and store, with a job type and the creator's id.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateEmployeeRequest(
    val createdBy: String = "",
    val business: String = "",
    val store: String = "",
    val employeeUserId: String = "",
    val jobTypeId: String = "",
    val jobTypeName: String = "",
)
