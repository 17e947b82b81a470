package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreResponse
import kotlinx.coroutines.CoroutineScope

// Updates a store and hands the response (null on failure) to the callback.
internal class BusinessStoreNetworkHandlerUpdateStoreClosure(
    private val onResult: (CreateBusinessStoreResponse?) -> Unit,
    private val handler: BusinessStoreNetworkHandler,
    private val store: BusinessStore
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // getOrNull drops the ApiError, so HTTP, decode and network failures all reach the
        // callback as the same null.
        onResult(handler.updateStoreAsync(store).getOrNull())
    }
}
