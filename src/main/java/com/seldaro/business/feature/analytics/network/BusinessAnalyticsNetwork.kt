/*
 * Sends an analytics retrieval request as JSON to the analytics "retrieve" REST endpoint and
 * decodes the reply into an AnalyticsResponse. There are two entry points, and both use the client
 * and decoder from BaseNetwork: a callback form that turns every failure into null, and a Result
 * form that hands status and decoding checks to safeApiCall. Each call sends a freshly generated
 * Idempotency-Key header.
 */
package com.seldaro.business.feature.analytics.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Ktor implementation of [IBusinessAnalyticsNetwork].
 *
 * @POST /api/analytics/retrieve
 */
class BusinessAnalyticsNetwork : BaseNetwork(), IBusinessAnalyticsNetwork {

    /**
     * onResult gets null for a non-2xx status, for any thrown error and for a JSON null body.
     */
    override suspend fun retrieve(request: RetrieveAnalyticsRequest, onResult: (AnalyticsResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/", "retrieve")
        val result = try {
            val requestId = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessAnalyticsNetwork", "retrieve: HTTP ${response.status.value}")
                // The return leaves the function, so the callback at the end is skipped on this
                // path.
                return onResult(null)
            }
            val body = response.bodyAsText()
            // The nullable serializer lets a literal null body decode to null instead of throwing.
            decoder.decodeFromString(AnalyticsResponse.serializer().nullable, body)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("BusinessAnalyticsNetwork", "retrieve failed", t)
            null
        }
        onResult(result)
    }

    /** Typed-error variant of [retrieve]. */
    suspend fun retrieveAsync(request: RetrieveAnalyticsRequest): Result<AnalyticsResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<AnalyticsResponse>("BusinessAnalyticsNetwork", "retrieve", decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/", "retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    companion object {
        /**
         * Koin's get throws if no BusinessAnalyticsNetwork definition is registered before the
         * first call.
         */
        fun shared(): BusinessAnalyticsNetwork = KoinPlatform.getKoin().get()
    }
}
