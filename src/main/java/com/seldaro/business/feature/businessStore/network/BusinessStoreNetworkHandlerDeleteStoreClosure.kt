package com.seldaro.business.feature.businessStore.network

import kotlinx.coroutines.CoroutineScope

// Deletes a store and hands the outcome (false on failure) to the callback.
internal class BusinessStoreNetworkHandlerDeleteStoreClosure(
    private val storeId: String,
    private val onResult: (Boolean) -> Unit,
    private val handler: BusinessStoreNetworkHandler
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // HTTP, decode and network failures all become false, the same as a non-SUCCESS status.
        onResult(handler.deleteStoreAsync(storeId).getOrDefault(false))
    }
}
