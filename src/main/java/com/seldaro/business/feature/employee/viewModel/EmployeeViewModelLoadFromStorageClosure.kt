/*
 * Coroutine block that passes the given employees, cast to ArrayList, to the view model
 * repository's emitAllEmployees when launched in a scope.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.core.feature.employee.model.Employee
import kotlinx.coroutines.CoroutineScope

internal class EmployeeViewModelLoadFromStorageClosure(
    private val viewModel: EmployeeViewModel,
    private val data: List<Employee>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        viewModel.repository.emitAllEmployees(data as ArrayList<Employee>)
    }
}
