/*
 * Sends a create-customer request through the shared CustomerNetwork and reports the outcome to a
 * Boolean callback. The response handler stops loading and reports false for a missing payload or
 * empty id. Otherwise it launches on the view model's scope to emit the customer, prepend it to
 * the cached list, insert it into the local table and report true.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the create request and, on success, puts the new customer first in the cached list and stores it locally.
 */
internal class CustomerViewModelCreateNewCustomerClosure(
    private val request: CreateCustomerRequest,
    private val viewModel: CustomerViewModel,
    private val callBack: (Boolean) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        with(viewModel) {
            CustomerNetwork
                .shared()
                .createCustomer(request) { response ->
                    stopLoading()
                    val customer = response?.payload
                    if (customer == null || customer.id.isEmpty()) {
                        callBack(false);  return@createCustomer
                    }
                    scope.launch {
                        repository.emitCustomer(value = customer)
                        val list = repository.allCustomer.value.toMutableList()
                        // Index 0 puts the new customer first, so cached [A, B] becomes [new, A,
                        // B]; an entry already cached with the same id is kept, so that id then
                        // appears twice.
                        list.add(index = 0, element = customer)
                        repository.emitAllCustomers(value = list)
                        CustomerDatabaseTable().insert(model = customer)
                        callBack(true)
                    }
                }
        }
    }
}
