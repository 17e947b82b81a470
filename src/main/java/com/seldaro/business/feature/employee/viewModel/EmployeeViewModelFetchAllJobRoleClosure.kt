/*
 * Requests job roles over the network and, when the reply holds any, writes them to the job role
 * table and then refreshes the view model's roles from storage. Loading stops whenever the reply
 * arrives.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.JobRoleNetwork
import com.seldaro.core.feature.employee.network.FetchJobRoleRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.job_role.JobRoleDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmployeeViewModelFetchAllJobRoleClosure(
    private val request: FetchJobRoleRequest,
    private val viewModel: EmployeeViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        JobRoleNetwork.shared().retrieveJobRole(request = request) { response ->
            viewModel.stopLoading()
            // A null response or a null or empty payload only logs, leaving stored roles as they
            // were and skipping the reload.
            if (response?.payload.isNullOrEmpty()) {
                SeldaroLogger.e(
                    "EmployeeViewModel",
                    "fetchAllJobRole: null or empty job role list in response"
                )
                return@retrieveJobRole
            }

            // Store the roles, then reload them from storage
            viewModel.scope.launch {
                JobRoleDatabaseTable().insert(response!!.payload) {}
                viewModel.jobRoleFromStorage()
            }
        }
    }
}
