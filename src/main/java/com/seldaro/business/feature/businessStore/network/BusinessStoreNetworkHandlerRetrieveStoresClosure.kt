package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreResponse
import kotlinx.coroutines.CoroutineScope

// Retrieves the stores of a business and hands the response (null on failure) to the callback.
internal class BusinessStoreNetworkHandlerRetrieveStoresClosure(
    private val businessId: String,
    private val onResult: (RetrieveBusinessStoreResponse?) -> Unit,
    private val handler: BusinessStoreNetworkHandler
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // getOrNull drops the ApiError, so HTTP, decode and network failures all reach the
        // callback as the same null.
        onResult(handler.retrieveStoresAsync(businessId).getOrNull())
    }
}
