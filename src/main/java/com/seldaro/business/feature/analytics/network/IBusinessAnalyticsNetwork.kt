/*
 * Suspends to retrieve analytics for a request and hands the response, which may be null, to a
 * callback.
 */
package com.seldaro.business.feature.analytics.network

internal interface IBusinessAnalyticsNetwork {
    suspend fun retrieve(request: RetrieveAnalyticsRequest, onResult: (AnalyticsResponse?) -> Unit)
}
