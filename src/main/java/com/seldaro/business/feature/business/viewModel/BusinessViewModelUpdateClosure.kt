package com.seldaro.business.feature.business.viewModel

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.storage.collection.DatabaseCollection
import kotlinx.coroutines.CoroutineScope

// Publishes the updated business list, then reports the payload back.
internal class BusinessViewModelUpdateClosure(
    private val viewModel: BusinessViewModel,
    private val allBusiness: List<Business>,
    private val completion: (payload: Business) -> Unit,
    private val payload: Business
) : suspend (CoroutineScope) -> Unit {

    /**
     * The steps run in a fixed order: store, emit, complete. If the insert or the emit throws,
     * completion is never called.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The same insert call as in the create closure is used to write the changed business.
        DatabaseCollection().insert(payload, Business.serializer())
        // Payload is not merged into allBusiness here, so the published list shows the change only
        // if the caller already applied it.
        viewModel.repository.emitAllBusiness(allBusiness)
        completion(payload)
    }
}
