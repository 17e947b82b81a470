/*
 * Fetches a business's employees over the shared employee network with a
 * FetchBusinessEmployeeRequest, writes a non-empty payload to the local employee table and reloads
 * the view model from storage; loading stops first on each response.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.core.feature.employee.model.EmployeeWithUser
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.employee.EmployeeDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmployeeViewModelRetrieveForBusinessClosure(
    private val request: FetchBusinessEmployeeRequest,
    private val viewModel: EmployeeViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        EmployeeNetwork.shared().retrieve(request) { data: FetchEmployeeResponse? ->
            viewModel.stopLoading()

            if (data == null || data.payload.isNullOrEmpty()) {
                SeldaroLogger.e("EmployeeViewModel", "retrieveForBusiness: null or empty payload in response")
                // A null response or empty payload is logged and dropped, leaving stored employees
                // unchanged.
                return@retrieve
            }

            viewModel.scope.launch {
                // Payload entries are converted to employees, inserted, and only then read back
                // through loadFromStorage, so the reload sees them.
                val employees = EmployeeWithUser.toEmployeeList(data.payload)
                EmployeeDatabaseTable().insert(employees)
                viewModel.loadFromStorage()
            }
        }
    }
}
