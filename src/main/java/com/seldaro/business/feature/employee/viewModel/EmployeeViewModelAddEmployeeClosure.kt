/*
 * Sends a create-employee request and, when the reply carries an employee id, publishes that
 * employee, puts it first in the repository's cached list and inserts it into the employee table.
 * Loading stops as soon as the reply arrives, whatever it holds.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.storage.table.employee.EmployeeDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmployeeViewModelAddEmployeeClosure(
    private val request: CreateEmployeeRequest,
    private val viewModel: EmployeeViewModel,
    private val callBack: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        EmployeeNetwork.shared().createEmployee(request = request) { response ->
            viewModel.stopLoading()

            val returned = response?.payload
            // A null response, payload or employee, or a null or empty id, all land here, which
            // also makes the !! below unable to throw.
            if (returned?.employee?.id.isNullOrEmpty()) {
                SeldaroLogger.e("EmployeeViewModel", "addEmployee: null or empty employee id in response")
                callBack(false)
                return@createEmployee
            }

            val newEmployee = returned!!.toEmployee()

            // Publish the new employee, prepend it to the cached list and persist it
            viewModel.scope.launch {
                viewModel.repository.emitNewEmployee(newEmployee)
                val updated = viewModel.repository.allEmployee.value.toMutableList() as ArrayList<Employee>
                updated.add(0, newEmployee)
                viewModel.repository.emitAllEmployees(updated)
                EmployeeDatabaseTable().insert(listOf(newEmployee))
                // Reports success only after the table insert has been called.
                callBack(true)
            }
        }
    }
}
