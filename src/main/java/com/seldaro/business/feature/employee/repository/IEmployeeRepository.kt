/*
 * Provides non-suspending setters for the employee being edited and the employee currently
 * selected.
 */
package com.seldaro.business.feature.employee.repository

import com.seldaro.core.feature.employee.model.Employee

interface IEmployeeRepository {
    fun setEditEmployee(employee: Employee)
    fun selectEmployee(employee: Employee)
}
