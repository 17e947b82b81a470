package com.seldaro.business.feature.businessConfig.network

import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import kotlinx.coroutines.CoroutineScope

// Retrieves the products of a business and hands the response (null on failure) to the callback.
internal class BusinessConfigNetworkRetrieveAllProductClosure(
    private val onResult: (RetrieveProductResponse?) -> Unit,
    private val network: BusinessConfigNetwork,
    private val request: RetrieveProductRequest
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused. The call runs in the invoking coroutine, and any failure cause
     * is dropped, so onResult sees only null.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(network.retrieveAllProductAsync(request).getOrNull())
    }
}
