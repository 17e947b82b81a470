/*
 * Coroutine block that passes the given job roles, cast to ArrayList, to the view model
 * repository's emitAllJobRoles when launched in a scope.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.core.feature.employee.model.JobRole
import kotlinx.coroutines.CoroutineScope

internal class EmployeeViewModelJobRoleFromStorageClosure(
    private val viewModel: EmployeeViewModel,
    private val data: List<JobRole>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        viewModel.repository.emitAllJobRoles(data as ArrayList<JobRole>)
    }
}
