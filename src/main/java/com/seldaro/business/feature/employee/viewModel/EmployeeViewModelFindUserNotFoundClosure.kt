/*
 * Sets the repository's profile to null by emitting it, so anything observing the profile receives
 * an empty value.
 */
package com.seldaro.business.feature.employee.viewModel

import kotlinx.coroutines.CoroutineScope

internal class EmployeeViewModelFindUserNotFoundClosure(
    private val viewModel: EmployeeViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Clears the found profile
        viewModel.repository.emitProfile(null)
    }
}
