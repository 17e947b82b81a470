/*
 * Asks the shared network client to find businesses for a request. When the response arrives, it
 * stops loading, publishes the results to the repository and passes them to the callback. A null
 * response, a null payload and an empty payload are treated alike, and each publishes and returns
 * an empty list.
 */
package com.seldaro.business.feature.business.viewModel

import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.business.network.FindBusinessRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BusinessViewModelFindBusinessClosure(
    private val request: FindBusinessRequest,
    private val viewModel: BusinessViewModel,
    private val callBack: (List<Business>) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        BusinessNetwork.shared().findBusiness(request) { response ->
            viewModel.stopLoading()
            val businesses = response?.payload
            if (!businesses.isNullOrEmpty()) {
                // This is launched on the view model's scope and not awaited, so callBack below
                // may run before the emit finishes.
                viewModel.scope.launch {
                    viewModel.repository.emitAddBusinessConnectionSearchResult(businesses)
                }
                callBack(businesses)
            } else {
                viewModel.scope.launch {
                    viewModel.repository.emitAddBusinessConnectionSearchResult(ArrayList())
                }
                callBack(ArrayList())
            }
        }
    }
}
