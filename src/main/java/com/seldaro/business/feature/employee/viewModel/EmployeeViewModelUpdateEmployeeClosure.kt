/*
 * Sends an employee update over the network and, on success, pushes the result into the view
 * model's cached state and the local table. It then reports the outcome through callBack. It is
 * run as a suspend function of a CoroutineScope, while the follow-up work runs in the view model's
 * own scope.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.storage.table.employee.EmployeeDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmployeeViewModelUpdateEmployeeClosure(
    private val request: UpdateEmployeeRequest,
    private val viewModel: EmployeeViewModel,
    private val callBack: (Boolean) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        EmployeeNetwork.shared().updateEmployee(request, { response ->
            viewModel.stopLoading()
            val updatedWithUser = response?.payload
            if (updatedWithUser == null) {
                callBack(false)
                return@updateEmployee
            }
            // A payload whose employee id is empty is treated as a failure.
            if (updatedWithUser.employee.id.isEmpty()) {
                callBack(false)
                return@updateEmployee
            }
            val updated = updatedWithUser.toEmployee()
            viewModel.scope.launch {
                viewModel.repository.emitEmployee(updated)
                // Replace the matching entry in the cached list with the updated employee
                val updatedList = viewModel.repository.allEmployee.value.map { existing ->
                    if (existing.id == updated.id) updated else existing
                }
                // The map keeps the list's order and size, so an employee missing from the list is
                // not added.
                viewModel.repository.emitAllEmployees(ArrayList(updatedList))
                EmployeeDatabaseTable().insert(listOf(updated))
                callBack(true)
            }
        })
    }
}
