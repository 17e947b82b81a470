/*
 * Adds an already created employee to the end of the repository's cached employee list, emitting a
 * new list copied from the current value, then inserts the same employee into the employee table.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.core.feature.employee.model.EmployeeWithUser
import com.seldaro.storage.table.employee.EmployeeDatabaseTable
import kotlinx.coroutines.CoroutineScope

internal class EmployeeViewModelCreateNewClosure(
    private val viewModel: EmployeeViewModel,
    private val payload: EmployeeWithUser
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Append the created employee to the cached list
        val list = ArrayList(viewModel.repository.allEmployee.value)
        list.add(payload.employee)
        viewModel.repository.emitAllEmployees(list)
        EmployeeDatabaseTable().insert(listOf(payload.employee))
    }
}
