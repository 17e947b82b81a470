/*
 * Fetches a business's shifts from the workforce shift API. retrieve launches a coroutine on this
 * class's own scope. It posts the request as JSON, with an idempotency key, to the RETRIEVE_SHIFT
 * endpoint under PATH, and passes the payload to the callback on a Default dispatcher thread.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.attendance.model.Shift
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Shift calls. The callback gets the shifts, or an empty list on any failure. */
class ShiftNetwork : BaseNetwork() {

    companion object {
        private const val TAG = "ShiftNetwork"
        private const val PATH = "/api/workforce/shift/"

        private val instance by lazy { ShiftNetwork() }
        fun shared(): ShiftNetwork = instance
    }

    /**
     * SupervisorJob keeps one failed call from cancelling later ones. Uncaught exceptions,
     * including one thrown by the callback, reach the SeldaroScope handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    fun retrieve(request: RetrieveShiftRequest, onResult: (List<Shift>) -> Unit) {
        scope.launch {
            val result = safeApiCall<ShiftListResponse>(TAG, "retrieve", decoder) {
                seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(PATH, "RETRIEVE_SHIFT")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }
            }
            // A failed call and an empty shift list both reach the callback as an empty list.
            onResult(result.getOrNull()?.payload.orEmpty())
        }
    }
}
