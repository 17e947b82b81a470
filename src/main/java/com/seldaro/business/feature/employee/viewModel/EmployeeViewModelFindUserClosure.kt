/*
 * Looks up a user over the shared employee network; on response it ends loading, runs the view
 * model's found or not-found step in its scope, then passes the payload or null to the callback.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.FindUserResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmployeeViewModelFindUserClosure(
    private val request: FindUserRequest,
    private val viewModel: EmployeeViewModel,
    private val callBack: (SeldaroUser?) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        EmployeeNetwork.shared().findUser(request) { data: FindUserResponse? ->
            viewModel.stopLoading()

            // A user only counts as found when the payload carries a non-blank id
            if (data != null && !data.payload?.id.isNullOrBlank()) {
                // The callback runs when the found step's job completes, which invokeOnCompletion
                // also does on failure or cancellation.
                viewModel.scope.launch(block = EmployeeViewModelFindUserFoundClosure(viewModel, data)).invokeOnCompletion { callBack(data.payload) }
            } else {
                // A null response or blank id reports null.
                viewModel.scope.launch(block = EmployeeViewModelFindUserNotFoundClosure(viewModel)).invokeOnCompletion { callBack(null) }
            }
        }
    }
}
