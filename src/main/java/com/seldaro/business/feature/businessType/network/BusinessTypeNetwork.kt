/*
 * Sends JSON POST requests for creating and retrieving business types, and turns each HTTP outcome
 * into a Kotlin Result carrying either the decoded response or an ApiError. The suspending
 * createAsync and retrieveAsync do the work: build the endpoint URL, post the serialized request,
 * read the body with a size cap, then check status, blank body and decoding in that order. The
 * callback methods launch those suspending calls on a private scope and pass only part of the
 * Result to the caller. Instances are resolved through SeldaroKoin via shared().
 */
package com.seldaro.business.feature.businessType.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.businessType.network.BusinessTypeRequest
import com.seldaro.core.feature.businessType.network.BusinessTypeResponse
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeRequest
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeResponse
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
 * Ktor-based POST client for the business-type service (create + retrieve).
 *
 * Callback-based API delegates to a suspending implementation that decodes the body with [decoder].
 * Each call sends a fresh `Idempotency-Key` header.
 */
class BusinessTypeNetwork : IBusinessTypeNetwork {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other calls in
     * flight, and the handler logs any exception that escapes a launched block.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("BusinessTypeNetwork")
    )
    /**
     * The same Json instance encodes request bodies and decodes response bodies.
     */
    private val decoder: Json = AppJson.json

    override fun create(request: CreateBusinessTypeRequest, onResult: (CreateBusinessTypeResponse?) -> Unit) {
        // On any failure the caller receives null, and the ApiError inside the Result is dropped.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    override fun retrieve(request: BusinessTypeRequest, onResult: (BusinessTypeResponse?, String) -> Unit) {
        // On success the second argument is an empty string, and on failure it is the error's
        // message, or empty if that message is null.
        scope.launch { retrieveAsync(request).let { onResult(it.getOrNull(), it.exceptionOrNull()?.message ?: "") } }
    }

    suspend fun createAsync(request: CreateBusinessTypeRequest): Result<CreateBusinessTypeResponse> {
        // The key is generated before the try block, so each call gets its own key, and a caller
        // that retries by calling again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessTypeNetwork"
        val op = "create"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/store/type/","CREATE_BUSINESS_TYPE"
            )
            // The two string arguments are a path and an operation name, which
            // getRestApiEndPointFor turns into the full URL.
            val httpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(decoder.encodeToString(CreateBusinessTypeRequest.serializer(), request))
            }
            val statusCode = httpResponse.status.value

            // If reading the body fails, that error is returned as it is, before the status code
            // is even checked.
            val body = readCappedResponseBody(httpResponse, tag, op).getOrElse { err ->
                return Result.failure(err)
            }
            // A non-2xx status such as 404 becomes apiErrorForErrorBody(404, body), so the error
            // body is parsed rather than decoded as a CreateBusinessTypeResponse.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A 2xx reply with an empty or whitespace-only body becomes an empty_response server
            // error that keeps the status code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }
            // Only decoding is wrapped here, so a malformed 2xx body becomes a decode_error
            // carrying the status code and is not reported as a network failure.
            try {
                val dto = decoder.decodeFromString(CreateBusinessTypeResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(dto)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // This catch sits before the broader ones so that cancellation of the coroutine is
            // rethrown and not wrapped in a failed Result, and the caller's cancellation still
            // propagates.
            throw e
        } catch (e: ResponseException) {
            // This branch is reached only if the client throws on bad status itself, and the
            // helper builds the ApiError from that exception.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // In Ktor, HttpRequestTimeoutException is an IOException, so this catch must come
            // before the IOException one, or timeouts would be reported as network_error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Any other throwable, including serialization of the request, is reported as
            // network_error with a fallback message when the throwable has none.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Follows the same steps and error mapping as createAsync, but uses the RETRIEVE_BUSINESS_TYPE
     * operation name and the retrieve request and response types.
     */
    suspend fun retrieveAsync(request: BusinessTypeRequest): Result<BusinessTypeResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BusinessTypeNetwork"
        val op = "retrieve"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/store/type/","RETRIEVE_BUSINESS_TYPE"
            )
            val httpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(decoder.encodeToString(BusinessTypeRequest.serializer(), request))
            }
            val statusCode = httpResponse.status.value
            // As in create, a failure while reading the body short-circuits before the status
            // check.
            val body = readCappedResponseBody(httpResponse, tag, op).getOrElse { err ->
                return Result.failure(err)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag ,"$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }
            try {
                val dto = decoder.decodeFromString(BusinessTypeResponse.serializer(), body)
                SeldaroLogger.d(tag , "$op: success")
                Result.success(dto)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag ,"$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    companion object {
        /**
         * Returns whatever instance the Koin container provides for this type.
         */
        fun shared(): BusinessTypeNetwork = SeldaroKoin.get<BusinessTypeNetwork>()
    }
}
