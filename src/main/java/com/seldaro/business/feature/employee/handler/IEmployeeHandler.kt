/*
 * Defines the contract for employee role checks, attendance statistics and search filtering, which
 * EmployeeHandler implements.
 */
package com.seldaro.business.feature.employee.handler

import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeAttendance

interface IEmployeeHandler {
    /**
     * Returns null when no attendance record matches the date.
     */
    fun isPresent(dateString: String, attendance: List<EmployeeAttendance>): Boolean?
    fun filterBySearchQuery(employees: List<Employee>, query: String): List<Employee>
    fun hasRoleAssigned(employee: Employee): Boolean
    /**
     * An exact, case-sensitive comparison of the employee's job type id.
     */
    fun hasRole(employee: Employee, jobTypeId: String): Boolean
    fun totalHoursWorked(attendance: List<EmployeeAttendance>): Int
    fun presentDaysCount(attendance: List<EmployeeAttendance>): Int
    fun absentDaysCount(attendance: List<EmployeeAttendance>): Int
}
