package com.seldaro.business.feature.business.network

import kotlinx.coroutines.CoroutineScope

// Deletes a business and hands the outcome (false on failure) to the callback.
internal class BusinessNetworkDeleteClosure(
    private val onResult: (Boolean) -> Unit,
    private val network: BusinessNetwork,
    private val id: String
) : suspend (CoroutineScope) -> Unit {

    /**
     * A failed call and a server answer of false both reach the callback as false.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(network.deleteAsync(id).getOrDefault(false))
    }
}
