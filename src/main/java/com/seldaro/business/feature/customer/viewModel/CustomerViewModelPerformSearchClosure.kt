/*
 * Hands the given search results unchanged to the repository's emitAllCustomers when invoked, the
 * same call the paging code uses to publish the list.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.coroutines.CoroutineScope

/**
 * Emits the search results to the shared repository flow.
 */
internal class CustomerViewModelPerformSearchClosure(
    private val viewModel: CustomerViewModel,
    private val items: List<Customer>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        viewModel.repository.emitAllCustomers(items)
    }
}
