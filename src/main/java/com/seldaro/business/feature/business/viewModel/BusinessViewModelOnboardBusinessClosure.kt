/*
 * Stores the newest business, taken as the last one in the list, locally and publishes the whole
 * list.
 */
package com.seldaro.business.feature.business.viewModel

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.storage.collection.DatabaseCollection

import kotlinx.coroutines.CoroutineScope

internal class BusinessViewModelOnboardBusinessClosure(
    private val viewModel: BusinessViewModel,
    private val allBusiness: List<Business>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // last() throws NoSuchElementException on an empty list, so allBusiness must hold at least
        // one business.
        DatabaseCollection().insert(allBusiness.last(), Business.serializer())
        viewModel.repository.emitAllBusiness(allBusiness)
    }
}
