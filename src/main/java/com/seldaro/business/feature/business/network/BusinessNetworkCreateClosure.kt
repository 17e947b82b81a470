package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.CreateBusinessResponse
import kotlinx.coroutines.CoroutineScope

// Creates a business and hands the response (null on failure) to the callback.
internal class BusinessNetworkCreateClosure(
    private val onResult: (CreateBusinessResponse?) -> Unit,
    private val network: BusinessNetwork,
    private val request: CreateBusinessRequest
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused. getOrNull turns any failure into null, so the callback cannot
     * tell which error occurred.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(network.createAsync(request).getOrNull())
    }
}
