/*
 * Asks the shared CustomerNetwork for the customer matching a mobile number and publishes a usable
 * result to the repository. A payload with a non-empty id is emitted from a coroutine on the view
 * model's scope; anything else is only logged. There is no callback and no change to the loading
 * state.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Looks up a customer by mobile number and emits it when the response carries one with an id.
 */
internal class CustomerViewModelFindCustomerByMobileClosure(
    private val request: FindCustomerRequest,
    private val viewModel: CustomerViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        with(viewModel) {
            CustomerNetwork
                .shared()
                .findCustomerByMobile(request) { response ->
                    val payload = response?.payload
                    if (payload != null && payload.id.isNotEmpty()) {
                        // Only the single current customer changes; the cached customer list and
                        // the local table are left untouched.
                        scope.launch { repository.emitCustomer(value = payload) }
                    } else {
                        SeldaroLogger.e("CustomerViewModel", "findCustomerByMobile: null or empty customer in response")
                    }
                }
        }
    }
}
