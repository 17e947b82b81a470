package com.seldaro.business.feature.customer.viewModel

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.coroutines.CoroutineScope

/**
 * Emits the customers read from storage to the shared repository flow.
 */
internal class CustomerViewModelLoadCustomersFromStorageClosure(
    private val viewModel: CustomerViewModel,
    private val data: List<Customer>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Replaces the whole cached list rather than merging into it. An empty data list clears it.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        viewModel.repository.emitAllCustomers(data)
    }
}
