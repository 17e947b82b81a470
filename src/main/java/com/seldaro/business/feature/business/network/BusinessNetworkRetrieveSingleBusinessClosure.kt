/*
 * Wraps one BusinessNetwork call as a suspend block taking a CoroutineScope, so a caller can
 * launch it and get the answer through onResult.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessResponse
import kotlinx.coroutines.CoroutineScope

// Retrieves one business and hands the response (null on failure) to the callback.
internal class BusinessNetworkRetrieveSingleBusinessClosure(
    private val onResult: (RetrieveSingleBusinessResponse?) -> Unit,
    private val network: BusinessNetwork,
    private val request: RetrieveSingleBusinessRequest
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // getOrNull turns any failed Result into null, so the callback cannot tell one error kind
        // from another.
        onResult(network.retrieveSingleBusinessAsync(request).getOrNull())
    }
}
