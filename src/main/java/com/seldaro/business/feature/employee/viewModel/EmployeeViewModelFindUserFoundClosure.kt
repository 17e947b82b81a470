/*
 * Publishes the payload of a found-user response as the repository's current profile, run as a
 * suspend block that takes a coroutine scope.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.core.feature.employee.network.FindUserResponse
import kotlinx.coroutines.CoroutineScope

internal class EmployeeViewModelFindUserFoundClosure(
    private val viewModel: EmployeeViewModel,
    private val response: FindUserResponse
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        viewModel.repository.emitProfile(response.payload)
    }
}
