package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches the first page of customers from the backend, then:
 *  1. Caches the payload to local storage
 *  2. Delegates final emission to [CustomerViewModel.loadCustomersFromStorage]
 */
internal class CustomerViewModelLoadCustomersClosure(
    private val request: FetchCustomerRequest,
    private val viewModel: CustomerViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        CustomerNetwork.shared().retrieveCustomer(request) { response ->
            viewModel.stopLoading()
            val payload = response?.payload
            // A null response and an empty payload are handled alike: nothing is written and
            // storage is not re-read, so whatever list was last emitted stays.
            if (response != null && !payload.isNullOrEmpty()) {
                viewModel.scope.launch {
                    // The insert completes before the re-read in this coroutine, so the reload
                    // sees the new rows.
                    CustomerDatabaseTable().insert(payload)
                    // Re-read from storage rather than emitting the in-memory payload directly.
                    viewModel.loadCustomersFromStorage()
                }
            } else {
                SeldaroLogger.e("CustomerViewModel", "loadCustomers: null or empty payload in response")
            }
        }
    }
}
