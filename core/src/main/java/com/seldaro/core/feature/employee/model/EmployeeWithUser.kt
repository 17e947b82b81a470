package com.seldaro.core.feature.employee.model

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

/** An employee together with the app user it belongs to. */
@Serializable
data class EmployeeWithUser(
    val employee: Employee = Employee(),
    val user: SeldaroUser = SeldaroUser(),
) {
    /** The employee, with the user's id and job type where the employee row lacks them. */
    fun toEmployee(): Employee = preserveBase(
        employee.copy(
            employeeUserId = employee.employeeUserId.ifBlank { user.id },
            jobTypeId = employee.jobTypeId.ifBlank { user.jobTypeId },
            jobTypeName = employee.jobTypeName.ifBlank { user.jobTypeName },
        ),
        employee
    )

    companion object {
        fun toEmployeeList(list: List<EmployeeWithUser>?): List<Employee> =
            list?.map { it.toEmployee() } ?: emptyList()
    }
}
