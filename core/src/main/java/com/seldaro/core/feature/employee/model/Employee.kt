/*
 * An employee's link to a business and store: user id, job type, code, status, salary as Money,
 * and shift. isDeleted is an Int flag, 0 by default.
 */
package com.seldaro.core.feature.employee.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class Employee(
    val employeeUserId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val jobTypeId: String = "",
    val jobTypeName: String = "",
    val employeeCode: String = "",
    val isDeleted: Int = 0,
    val employmentStatus: String = "",
    val salary: Money = Money(),
    val shiftId: String = "",
) : BaseEntity()
