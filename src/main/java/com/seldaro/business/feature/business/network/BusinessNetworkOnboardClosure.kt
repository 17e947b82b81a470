package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import kotlinx.coroutines.CoroutineScope

// Onboards a business with its first store and hands the response (null on failure) to the callback.
internal class BusinessNetworkOnboardClosure(
    private val onResult: (OnboardingResponse?) -> Unit,
    private val network: BusinessNetwork,
    private val request: CreateBusinessRequest
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused. getOrNull turns any failure into null, and the error itself is
     * dropped.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(network.onboardAsync(request).getOrNull())
    }
}
