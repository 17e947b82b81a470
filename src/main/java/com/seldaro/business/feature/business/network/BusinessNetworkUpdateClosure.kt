package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessResponse
import kotlinx.coroutines.CoroutineScope

// Updates a business and hands the response (null on failure) to the callback.
internal class BusinessNetworkUpdateClosure(
    private val onResult: (UpdateBusinessResponse?) -> Unit,
    private val network: BusinessNetwork,
    private val request: UpdateBusinessRequest
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused. getOrNull turns any failure into null, so the callback never
     * sees the error.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(network.updateAsync(request).getOrNull())
    }
}
