/*
 * Performs a customer update as a suspending function of a coroutine scope. It sends the request
 * through the shared customer network client, and the response callback always stops the view
 * model's loading first. A payload with a non-empty id starts a coroutine in the view model's
 * scope. That coroutine emits the customer as selected, swaps it into the all-customers list,
 * stores it in the local table and then reports true. Any other response reports false at once.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CustomerViewModelUpdateCustomerClosure(
    private val request: UpdateCustomerRequest,
    private val viewModel: CustomerViewModel,
    private val callBack: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        CustomerNetwork
            .shared()
            .updateCustomer(request) { response ->

                viewModel.stopLoading()

                val updated = response?.payload

                // A null response, a null payload and an empty id are all treated as failure.
                if (updated != null && updated.id.isNotEmpty()) {

                    viewModel.scope.launch {

                        // Update the selected customer
                        viewModel.repository.emitCustomer(updated)

                        // Update the customer inside the allCustomer list
                        val updatedList = viewModel.repository.allCustomer.value.map {
                            // Entries are matched by id, so a customer absent from the list is not
                            // added and the list keeps its size.
                            if (it.id == updated.id) updated else it
                        }

                        viewModel.repository.emitAllCustomers(updatedList)

                        // Save to local database
                        CustomerDatabaseTable().insert(updated)

                        // Success is reported only after the emits and the database insert finish,
                        // so the caller sees state that is already updated.
                        callBack(true) // Call your callback AFTER success
                    }

                } else {

                    callBack(false) // Call callback with failure
                }
            }
    }
}
