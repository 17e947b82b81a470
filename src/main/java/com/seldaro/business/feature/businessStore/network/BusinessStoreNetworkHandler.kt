/*
 * Sends the business-store create, retrieve, update and delete calls to the REST backend as JSON
 * POST requests and turns each reply into a Kotlin Result holding either the decoded response or
 * an ApiError. Each suspend method follows the same path: resolve the endpoint from the shared
 * config, post the body, read the capped body, then reject a non-2xx status, a blank body or an
 * undecodable body before returning the decoded value. Exceptions thrown along the way are mapped
 * by type in a recover block, while coroutine cancellation is rethrown. The callback methods only
 * launch a block in the handler's own coroutine scope, handing it the caller's onResult, the
 * argument and this handler.
 */
package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreRequest
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreResponse
import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreRequest
import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Status value the delete response must carry for deleteStoreAsync to report true; the comparison
 * is exact and case-sensitive.
 */
private const val SUCCESS = "SUCCESS"

/**
 * Store HTTP handler. The callback methods launch the work in [scope] and report back
 * through `onResult`; the suspend variants return a [Result] instead.
 */
class BusinessStoreNetworkHandler : IBusinessStoreNetworkHandler {

    companion object {
        /**
         * Resolves the handler from the app's Koin container instead of constructing a new one.
         */
        fun shared(): BusinessStoreNetworkHandler = SeldaroKoin.get()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every other request in
     * flight, the logging handler receives exceptions that escape a launched block, and
     * Dispatchers.Default runs the blocks off the caller's thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("BusinessStoreNetworkHandler")
    )

    // Shared json instance for decoding responses.
    internal val json: Json = AppJson.json

    override fun createStore(
        request: CreateBusinessStoreRequest,
        onResult: (CreateBusinessStoreResponse?) -> Unit
    ) {
        // Returns before the request is sent; the outcome is delivered only through onResult,
        // which is handed to the launched block together with this handler.
        scope.launch(block = BusinessStoreNetworkHandlerCreateStoreClosure(onResult, this, request))
    }

    override fun retrieveStores(
        businessId: String,
        onResult: (RetrieveBusinessStoreResponse?) -> Unit
    ) {
        // Same launch pattern as createStore, with the business id passed to the block unchanged.
        scope.launch(block = BusinessStoreNetworkHandlerRetrieveStoresClosure(businessId, onResult, this))
    }

    override fun updateStore(store: BusinessStore, onResult: (CreateBusinessStoreResponse?) -> Unit) {
        // Same launch pattern, passing the store object; the callback type reuses
        // CreateBusinessStoreResponse.
        scope.launch(block = BusinessStoreNetworkHandlerUpdateStoreClosure(onResult, this, store))
    }

    override fun deleteStore(storeId: String, onResult: (Boolean) -> Unit) {
        // Unlike the other callbacks, onResult here takes a non-null Boolean, so a failure cannot
        // be signalled by null and has to arrive as a Boolean.
        scope.launch(block = BusinessStoreNetworkHandlerDeleteStoreClosure(storeId, onResult, this))
    }

    /** Create a store, returning the structured app result instead of throwing. */
    suspend fun createStoreAsync(
        request: CreateBusinessStoreRequest
    ): Result<CreateBusinessStoreResponse> =
        runCatching {
            // runCatching is inline, so each return Result.failure below leaves createStoreAsync
            // directly and skips recover; only thrown exceptions reach the recover block.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/","create")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // The status is captured first so its code can be attached to every error result built
            // below.
            val code = response.status.value
            // The body is read before the status check so error replies also have their body
            // passed to apiErrorForErrorBody. If reading fails, that Result's own error is
            // returned as is, without the logging or mapping used for other failures.
            val body = readCappedResponseBody(response, "BusinessStoreNetworkHandler", "createStore")
                .getOrElse { return Result.failure(it) }
            // Any status outside 200..299 becomes the error built from the code and body; for
            // example, a 404 with a JSON error body yields apiErrorForErrorBody(404, body) and
            // never reaches the decoder.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "createStore: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // A 2xx reply with no content, such as a 204 or a body of only whitespace, is reported
            // as Server("empty_response") with that status instead of being handed to the JSON
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "createStore: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            // Decode errors are caught here rather than in recover so they become decode_error
            // carrying the HTTP status instead of a generic network_error.
            try {
                val success = json.decodeFromString<CreateBusinessStoreResponse>(body)
                SeldaroLogger.d("BusinessStoreNetworkHandler", "createStore: success")
                success
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "createStore: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.recover { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> {
                    // Covers a client that throws on non-2xx statuses instead of returning the
                    // response; the helper builds the ApiError from the exception.
                    return Result.failure(apiErrorForResponseException(throwable, "BusinessStoreNetworkHandler", "createStore"))
                }
                is HttpRequestTimeoutException -> {
                    // Ktor's timeout exception is an IOException subtype, so this branch has to
                    // stay ahead of the IOException branch to yield ApiError.Timeout.
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "createStore timed out: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
                }
                is IOException -> {
                    // Remaining I/O failures become network_error, with fixed fallback text when
                    // the exception carries no message.
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "createStore I/O error: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable))
                }
                else -> {
                    // Any other throwable is also reported as network_error, so callers see a
                    // failed Result from this method for everything except cancellation.
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "createStore failed: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable))
                }
            }
        }

    /** Retrieve a business's stores, returning the structured app result instead of throwing. */
    suspend fun retrieveStoresAsync(businessId: String): Result<RetrieveBusinessStoreResponse> =
        runCatching {
            // The business id is wrapped in a request object so it travels as a JSON body rather
            // than in the URL.
            val request = RetrieveBusinessStoreRequest(businessId)
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/","retrieve")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, "BusinessStoreNetworkHandler", "retrieveStores")
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "retrieveStores: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "retrieveStores: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // Decoded with the same shared json instance; a body that does not match
                // RetrieveBusinessStoreResponse lands in the decode_error branch with the 2xx
                // status.
                val success = json.decodeFromString<RetrieveBusinessStoreResponse>(body)
                SeldaroLogger.d("BusinessStoreNetworkHandler", "retrieveStores: success")
                success
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "retrieveStores: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.recover { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> {
                    return Result.failure(apiErrorForResponseException(throwable, "BusinessStoreNetworkHandler", "retrieveStores"))
                }
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "retrieveStores timed out: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
                }
                is IOException -> {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "retrieveStores I/O error: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable))
                }
                else -> {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "retrieveStores failed: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable))
                }
            }
        }

    /** Update an existing store; reuses the create-store response envelope. */
    suspend fun updateStoreAsync(store: BusinessStore): Result<CreateBusinessStoreResponse> =
        runCatching {
            // Posts to the update action; the checks and error mapping match createStoreAsync step
            // for step.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/","update")) {
                contentType(ContentType.Application.Json)
                // The BusinessStore itself is serialized as the request body, with no wrapper
                // object.
                setBody(store)
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, "BusinessStoreNetworkHandler", "updateStore")
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "updateStore: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "updateStore: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // Decoded as CreateBusinessStoreResponse, the same envelope create returns.
                val success = json.decodeFromString<CreateBusinessStoreResponse>(body)
                SeldaroLogger.d("BusinessStoreNetworkHandler", "updateStore: success")
                success
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "updateStore: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.recover { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> {
                    return Result.failure(apiErrorForResponseException(throwable, "BusinessStoreNetworkHandler", "updateStore"))
                }
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "updateStore timed out: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
                }
                is IOException -> {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "updateStore I/O error: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable))
                }
                else -> {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "updateStore failed: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable))
                }
            }
        }

    /** Delete a store; true when the server reports a SUCCESS status. */
    suspend fun deleteStoreAsync(storeId: String): Result<Boolean> =
        runCatching {
            // The store id is wrapped in IdRequest so it is sent as a JSON body.
            val request = IdRequest(storeId)
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/","delete")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, "BusinessStoreNetworkHandler", "deleteStore")
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "deleteStore: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "deleteStore: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // Only the status field is used: the final map turns a decoded status of exactly
                // SUCCESS into true and any other status into Result.success(false), so a refusal
                // reported inside a 2xx reply is not a failure. Failures from the earlier checks
                // return before map runs.
                val success = json.decodeFromString<DeleteStoreResponse>(body)
                SeldaroLogger.d("BusinessStoreNetworkHandler", "deleteStore: success")
                success
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "deleteStore: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.recover { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> {
                    // Every recover branch returns or throws, so the map below only ever receives
                    // a decoded DeleteStoreResponse.
                    return Result.failure(apiErrorForResponseException(throwable, "BusinessStoreNetworkHandler", "deleteStore"))
                }
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "deleteStore timed out: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
                }
                is IOException -> {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "deleteStore I/O error: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable))
                }
                else -> {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "deleteStore failed: ${throwable.message}", throwable)
                    return Result.failure(ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable))
                }
            }
        }.map { it.status == SUCCESS }
}
