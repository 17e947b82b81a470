/*
 * Requests one more page of customers. The callback always clears the loading-more flag first. It
 * then either marks that no pages remain, or records nextPage as current and launches work that
 * caches the page before appending it to the repository's list.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches page [nextPage] from the network, caches it to storage,
 * and appends it to the current list in the repository.
 */
internal class CustomerViewModelLoadMoreClosure(
    private val request: FetchCustomerRequest,
    private val viewModel: CustomerViewModel,
    private val nextPage: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        CustomerNetwork.shared().fetchPaginated(request) { response ->
            viewModel._isLoadingMore.value = false
            // A null response stops here with only the loading flag cleared, leaving the current
            // page and hasMorePages unchanged.
            if (response == null) return@fetchPaginated
            val payload = response?.payload
            // An empty or null payload sets hasMorePages to false, and currentPage keeps its old
            // value.
            if (payload.isNullOrEmpty()) {
                viewModel._hasMorePages.value = false
                SeldaroLogger.d("CustomerViewModel", "loadMore page=$nextPage: no more data")
            } else {
                viewModel._currentPage.value = nextPage
                viewModel.scope.launch {
                    CustomerDatabaseTable().insert(payload)
                    // The list is read inside the launched coroutine, after the insert: for
                    // example, 20 customers already held plus a 10-item page emit 30.
                    val appended = viewModel.repository.allCustomer.value.toMutableList().also {
                        it.addAll(payload)
                    }
                    viewModel.repository.emitAllCustomers(appended)
                }
            }
        }
    }
}
