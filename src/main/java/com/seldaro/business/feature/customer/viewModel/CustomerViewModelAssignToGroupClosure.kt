/*
 * Sends a customer update through the shared CustomerNetwork and reports the outcome to a Boolean
 * callback. In the response handler, loading stops first, and a missing payload or empty id ends
 * with false. Otherwise a coroutine on the view model's scope emits the customer, swaps it into
 * the cached list and stores it locally, then reports true.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the update request and, on success, replaces the customer in the cached list and the local table.
 */
internal class CustomerViewModelAssignToGroupClosure(
    private val request: UpdateCustomerRequest,
    private val viewModel: CustomerViewModel,
    private val callBack: (Boolean) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        with(viewModel) {
            CustomerNetwork
                .shared()
                .updateCustomer(request) { response ->
                    stopLoading()
                    val updated = response?.payload
                    if (updated == null || updated.id.isEmpty()) {
                        callBack(false);  return@updateCustomer
                    }
                    scope.launch {
                        repository.emitCustomer(value = updated)
                        // Matching is by id and keeps the list order, so cached [A, B] becomes [A,
                        // B'] when B is updated; with no matching id the list is re-emitted
                        // unchanged.
                        val list = repository.allCustomer.value.map { c -> if (c.id == updated.id) updated else c }
                        repository.emitAllCustomers(value = list)
                        CustomerDatabaseTable().insert(model = updated)
                        // Reports true only after the table insert has run.
                        callBack(true)
                    }
                }
        }
    }
}
