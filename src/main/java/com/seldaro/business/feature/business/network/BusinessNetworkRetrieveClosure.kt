package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveBusinessResponse
import kotlinx.coroutines.CoroutineScope

// Retrieves the businesses of a user and hands the response (null on failure) to the callback.
internal class BusinessNetworkRetrieveClosure(
    private val onResult: (RetrieveBusinessResponse?) -> Unit,
    private val network: BusinessNetwork,
    private val request: RetrieveBusinessRequest
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused. Any failure, whatever its cause, reaches the callback as null
     * and the error is not passed on.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(network.retrieveAsync(request).getOrNull())
    }
}
