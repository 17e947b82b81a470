/*
 * One employee's attendance on a date; isPresent is an Int flag and total working hours are whole
 * numbers.
 */
package com.seldaro.core.feature.employee.model

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeAttendance(
    val employee: String = "",
    val employeeUserId: String = "",
    val isPresent: Int = 0,
    val totalWorkingHours: Int = 0,
    val comment: String = "",
    val date: String = "",
)
