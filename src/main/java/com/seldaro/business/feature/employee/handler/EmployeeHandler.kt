/*
 * Holds pure employee rules and attendance calculations over lists passed in by callers. Both the
 * handler and its repository come from Koin's root scope. This means Koin must be started with
 * definitions for both before shared() is called or the handler is built. The attendance helpers
 * build on each other: absences are derived from the present count.
 */
package com.seldaro.business.feature.employee.handler

import com.seldaro.business.feature.employee.repository.IEmployeeRepository
import com.seldaro.business.feature.employee.viewModel.EmployeeViewModel
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeAttendance
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class EmployeeHandler : DomainHandler<EmployeeViewModel>(), IEmployeeHandler {
    companion object {
        fun shared(): EmployeeHandler {
            return KoinPlatform
                .getKoin()
                .scopeRegistry
                .rootScope
                .get<EmployeeHandler>()
        }
    }

    /**
     * Resolved once at construction, and it fails then if no IEmployeeRepository is registered.
     */
    val repository : IEmployeeRepository = KoinPlatform
        .getKoin()
        .scopeRegistry
        .rootScope
        .get<IEmployeeRepository>()

    var onCreateNewAttendance: ((EmployeeAttendance) -> Unit)? = null

    override fun hasRoleAssigned(employee: Employee): Boolean {
        return employee.jobTypeId.isNotBlank()
    }

    override fun hasRole(employee: Employee, jobTypeId: String): Boolean {
        return employee.jobTypeId == jobTypeId
    }
    override fun totalHoursWorked(attendance: List<EmployeeAttendance>): Int =
        attendance.sumOf { it.totalWorkingHours }

    override fun presentDaysCount(attendance: List<EmployeeAttendance>): Int =
        attendance.count { it.isPresent == 1 }

    /**
     * Any record whose isPresent is not 1 counts as absent. For example, 5 records with 3 present
     * give 2.
     */
    override fun absentDaysCount(attendance: List<EmployeeAttendance>): Int =
        attendance.size - presentDaysCount(attendance)

    override fun isPresent(dateString: String, attendance: List<EmployeeAttendance>): Boolean? {
        val item = attendance.firstOrNull {
            // This is a substring match, so a partial date string selects the first record whose
            // date contains it.
            it.date.contains(dateString)
        }
        // Returns null when no record matches, which separates having no record from being absent
        // (false).
        return item?.let { it.isPresent == 1 }
    }

    override fun filterBySearchQuery(employees: List<Employee>, query: String): List<Employee> {

        // A blank query returns the same list instance unfiltered.
        if (query.isBlank()) return employees

        val q = query.lowercase()

        // Matching is a case-insensitive substring test on the job type name or the employee code
        // only.
        return employees.filter { employee ->

            employee.jobTypeName.lowercase().contains(q) ||
                    employee.employeeCode.lowercase().contains(q)
        }
    }

}
