/*
 * Body updating an employee by id. Only employeeCode is nullable and defaults to null; the other
 * fields default to empty, 0 or a zero Money.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

@Serializable
data class UpdateEmployeeRequest(
    val id: String = "",
    val updatedBy: String = "",
    val business: String = "",
    val store: String = "",
    val isDeleted: Int = 0,
    val jobTypeId: String = "",
    val jobTypeName: String = "",
    val employmentStatus: String = "",
    val salary: Money = Money(),
    val shiftId: String = "",
    val employeeCode: String? = null,
)
