/*
 * Packs a store creation into a suspend block taking a CoroutineScope, holding the callback, the
 * handler and the request until the block runs.
 */
package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.feature.business.store.network.CreateBusinessStoreRequest
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreResponse
import kotlinx.coroutines.CoroutineScope

// Creates a store and hands the response (null on failure) to the callback.
internal class BusinessStoreNetworkHandlerCreateStoreClosure(
    private val onResult: (CreateBusinessStoreResponse?) -> Unit,
    private val handler: BusinessStoreNetworkHandler,
    private val request: CreateBusinessStoreRequest
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // getOrNull maps any failed Result to null; the callback runs in the invoking coroutine.
        onResult(handler.createStoreAsync(request).getOrNull())
    }
}
