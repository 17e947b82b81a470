/*
 * Sends the four business connection operations (retrieve, create, accept, reject) to the REST API
 * as JSON POSTs and turns each outcome into a Result that holds either the decoded response or an
 * ApiError. Each suspend *Async method builds its URL from SeldaroConfig and attaches a newly
 * generated Idempotency-Key. It then reads the body through readCappedResponseBody and checks
 * status, blankness and decoding in that order. The callback methods launch the matching *Async
 * call on the class's own coroutine scope and pass the result on, turning every failure into null.
 * Cancellation is rethrown everywhere, and every other exception becomes a failed Result instead
 * of escaping.
 */
package com.seldaro.business.feature.businessConnection.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionResponse
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateResponse
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Offers two entry points per operation: callback methods for callers outside coroutines, and
 * public suspend variants for callers that need the ApiError. The four request paths share no
 * mutable state, only the scope and the json instance.
 */
class BusinessConnectionNetwork : IBusinessConnectionNetwork {

    companion object {
        /**
         * Resolves the instance through SeldaroKoin instead of constructing one, so callers get
         * whatever the DI setup registers for this type.
         */
        fun shared(): BusinessConnectionNetwork {
            return SeldaroKoin.get<BusinessConnectionNetwork>()
        }

    }


    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other in-flight
     * calls. Dispatchers.Default runs the work, so each onResult callback also runs off the
     * caller's thread. The logging handler receives anything that escapes a launched block, such
     * as an exception thrown by onResult itself, because the *Async methods throw nothing but
     * cancellation.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(
        "BusinessConnectionNetwork"))
    /**
     * Used only to decode response bodies; request bodies go through setBody and the client's own
     * configuration.
     */
    val json = AppJson.json

    /**
     * Returns at once, and onResult later receives the decoded response or null. getOrNull
     * discards the ApiError, so a caller that must tell a 404 from a timeout should call
     * retrieveAsync directly.
     */
    override fun retrieve(request: BusinessConnectionRetrieveRequest, onResult: (BusinessConnectionRetrieveResponse?) -> Unit) {
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    /**
     * Same callback pattern as retrieve: null stands for every failure kind, from HTTP errors to
     * timeouts, and gives no way to tell them apart.
     */
    override fun create(request: BusinessConnectionCreateRequest, onResult: (BusinessConnectionCreateResponse?) -> Unit) {
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /**
     * accept and reject share request and response types; only the *Async method they call, and so
     * the endpoint key, differs.
     */
    override fun accept(request: BusinessConnectionActionRequest, onResult: (BusinessConnectionActionResponse?) -> Unit) {
        scope.launch { onResult(acceptAsync(request).getOrNull()) }
    }

    override fun reject(request: BusinessConnectionActionRequest, onResult: (BusinessConnectionActionResponse?) -> Unit) {
        scope.launch { onResult(rejectAsync(request).getOrNull()) }
    }

    /**
     * Never throws except for CancellationException; every other outcome is returned as a Result.
     * Example: a 200 with valid JSON gives success, a 404 gives apiErrorForErrorBody(404, body),
     * and a 200 with an empty body gives ApiError.Server with code empty_response and httpCode
     * 200.
     */
    suspend fun retrieveAsync(request: BusinessConnectionRetrieveRequest): Result<BusinessConnectionRetrieveResponse> {
        // Generated once, before the try, so this request carries a single key. Calling
        // retrieveAsync again produces a different key, so at this level a repeat is a new request
        // as far as the header is concerned.
        val idempotencyKey = IdempotencyKey.fresh()
        // Label passed to the logs and to the shared helpers so their output names the operation.
        val method = "retrieve"
        return try {
            // Retrieval is also a POST, with the request object as the JSON body. The URL comes
            // from the configured endpoint for the path prefix plus the operation key.
            val httpResponse: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "RETRIEVE_BUSINESS_CONNECTION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status check so error responses still have their payload
            // for apiErrorForErrorBody. If reading fails, getOrElse returns that failure from
            // retrieveAsync at once as a non-local return, skipping the status and decode steps.
            val responseBody = readCappedResponseBody(httpResponse,
                "BusinessConnectionNetwork", method
            ).getOrElse { return Result.failure(it) }
            // Any status outside 2xx ends here. For example, a 409 with a JSON error body becomes
            // whatever ApiError apiErrorForErrorBody derives from 409 and that text.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: HTTP error (${httpResponse.status.value})")
                return Result.failure(apiErrorForErrorBody(httpResponse.status.value, responseBody))
            }
            // isBlank also catches whitespace-only bodies. A 204 with no content lands here and is
            // reported as a failure with httpCode 204, because a JSON payload is always expected.
            if (responseBody.isBlank()) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpResponse.status.value
                    )
                )
            }
            // Decoding has its own try so that a malformed 2xx body becomes a decode_error
            // carrying the real status, rather than falling through to the outer network_error
            // catch-all.
            try {
                val parsed = json.decodeFromString(BusinessConnectionRetrieveResponse.serializer(), responseBody)
                SeldaroLogger.d("BusinessConnectionNetwork", "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // e.message goes into both the log line and the ApiError message, so the decoder's
                // description of the problem reaches the caller.
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpResponse.status.value
                    )
                )
            }
        } catch (ce: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; turned into a Result, a cancelled
            // caller would carry on as if the request had merely failed. This clause must stay
            // ahead of the Throwable clause, which would also match.
            throw ce
        } catch (e: ResponseException) {
            // Reached when the client raises ResponseException instead of returning the response
            // normally. apiErrorForResponseException builds the ApiError from the exception and
            // gets the tag and method label for its own use, which is why there is no log call
            // here.
            Result.failure(apiErrorForResponseException(e, "BusinessConnectionNetwork", method))
        } catch (e: HttpRequestTimeoutException) {
            // Listed ahead of IOException, which Ktor's timeout exception extends, so timeouts
            // surface as ApiError.Timeout rather than generic network errors. The message falls
            // back to fixed text when the exception has none.
            SeldaroLogger.e("BusinessConnectionNetwork", "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Transport failures become ApiError.Network with code network_error, and the original
            // exception is kept as cause for callers that inspect it.
            SeldaroLogger.e("BusinessConnectionNetwork", "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            // Catch-all for anything else, such as an exception raised while building the request.
            // It uses the same network_error code as I/O failures, so callers cannot tell them
            // apart by code alone.
            SeldaroLogger.e("BusinessConnectionNetwork", "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Runs the same read, status, blank and decode sequence as retrieveAsync against the
     * CREATE_BUSINESS_CONNECTION key. Because the key is created per call, invoking createAsync
     * twice with an equal request sends two different Idempotency-Key values.
     */
    suspend fun createAsync(request: BusinessConnectionCreateRequest): Result<BusinessConnectionCreateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "create"
        return try {
            val httpResponse: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "CREATE_BUSINESS_CONNECTION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // As in retrieveAsync, a failed body read returns from createAsync directly, before
            // any status is examined.
            val responseBody = readCappedResponseBody(httpResponse,
                "BusinessConnectionNetwork", method
            ).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: HTTP error (${httpResponse.status.value})")
                return Result.failure(apiErrorForErrorBody(httpResponse.status.value, responseBody))
            }
            // A successful create that returns no body is still reported as a failure
            // (empty_response), so a caller receiving it cannot tell whether the connection was
            // created.
            if (responseBody.isBlank()) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpResponse.status.value
                    )
                )
            }
            // Any decoder exception on a 2xx create response becomes decode_error with that 2xx
            // code, even though the server accepted the request.
            try {
                val parsed = json.decodeFromString(BusinessConnectionCreateResponse.serializer(), responseBody)
                SeldaroLogger.d("BusinessConnectionNetwork", "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpResponse.status.value
                    )
                )
            }
        } catch (ce: CancellationException) {
            // Same ordering rule as in retrieveAsync: cancellation first, then the specific types,
            // then Throwable.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "BusinessConnectionNetwork", method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("BusinessConnectionNetwork", "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("BusinessConnectionNetwork", "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e("BusinessConnectionNetwork", "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Shares its request and response types with rejectAsync; only the ACCEPT_BUSINESS_CONNECTION
     * key separates them, so passing the wrong one of the two would still compile and decode.
     */
    suspend fun acceptAsync(request: BusinessConnectionActionRequest): Result<BusinessConnectionActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "accept"
        return try {
            val httpResponse: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "ACCEPT_BUSINESS_CONNECTION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Body read and capping are delegated to readCappedResponseBody; its failure Result is
            // returned unchanged.
            val responseBody = readCappedResponseBody(httpResponse,
                "BusinessConnectionNetwork", method
            ).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: HTTP error (${httpResponse.status.value})")
                return Result.failure(apiErrorForErrorBody(httpResponse.status.value, responseBody))
            }
            // Checked only after a 2xx status, so a blank error body still goes through
            // apiErrorForErrorBody above rather than here.
            if (responseBody.isBlank()) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpResponse.status.value
                    )
                )
            }
            // Decodes into BusinessConnectionActionResponse, the same type rejectAsync uses.
            try {
                val parsed = json.decodeFromString(BusinessConnectionActionResponse.serializer(), responseBody)
                SeldaroLogger.d("BusinessConnectionNetwork", "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpResponse.status.value
                    )
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // Errors for accept go through the same helpers as the other operations; only the
            // method label differs in what they receive.
            Result.failure(apiErrorForResponseException(e, "BusinessConnectionNetwork", method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("BusinessConnectionNetwork", "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("BusinessConnectionNetwork", "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e("BusinessConnectionNetwork", "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Identical pipeline to acceptAsync with the REJECT_BUSINESS_CONNECTION key; a change to one
     * of the four *Async methods' error mapping has to be repeated in the other three to keep the
     * results consistent.
     */
    suspend fun rejectAsync(request: BusinessConnectionActionRequest): Result<BusinessConnectionActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "reject"
        return try {
            val httpResponse: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "REJECT_BUSINESS_CONNECTION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The label reject passed here is what distinguishes this operation's entries in the
            // logs written by readCappedResponseBody.
            val responseBody = readCappedResponseBody(httpResponse,
                "BusinessConnectionNetwork", method
            ).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: HTTP error (${httpResponse.status.value})")
                return Result.failure(apiErrorForErrorBody(httpResponse.status.value, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpResponse.status.value
                    )
                )
            }
            try {
                // Uses the same json instance as every other decode, so its configuration applies
                // equally to all four operations.
                val parsed = json.decodeFromString(BusinessConnectionActionResponse.serializer(), responseBody)
                SeldaroLogger.d("BusinessConnectionNetwork", "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e("BusinessConnectionNetwork", "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpResponse.status.value
                    )
                )
            }
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the caller of rejectAsync, or the scope behind reject,
            // stops the call instead of producing a failure Result.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "BusinessConnectionNetwork", method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("BusinessConnectionNetwork", "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("BusinessConnectionNetwork", "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            // The last fallback in rejectAsync, so an unexpected error never escapes as an
            // exception; a caller of reject sees it only as a null result.
            SeldaroLogger.e("BusinessConnectionNetwork", "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }
}
