/*
 * Wraps the business REST endpoints under the store API path. Each Async method posts a JSON
 * request through the injected Ktor client and reads the response body with a size cap. It turns
 * each outcome except coroutine cancellation into a Result that holds either the decoded response
 * or an ApiError. The checks always run in one order: a failed body read, then a non-2xx status,
 * then a blank body, then decoding. The callback variants either launch a closure on the class's
 * own supervisor scope and return at once, or, for find and nearby, suspend on the Async method
 * and pass the caller its value or null.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.CreateBusinessResponse
import com.seldaro.core.feature.business.business.network.FindBusinessRequest
import com.seldaro.core.feature.business.business.network.FindBusinessResponse
import com.seldaro.core.feature.business.business.network.FindNearbyBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveBusinessResponse
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessResponse
import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * deleteAsync compares the decoded status against this value. The match is exact and
 * case-sensitive, so a decoded status of "success" in lower case yields false.
 */
private const val SUCCESS = "SUCCESS"

// Business network calls that run on a coroutine scope and report their results through callbacks.
class BusinessNetwork(
    private val client: HttpClient = seldaroClient,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseNetwork(), IBusinessNetwork {
    /**
     * Scope used by the callback-style calls. Because of the SupervisorJob, one launch that fails
     * does not cancel the scope or the requests running beside it. An exception that escapes a
     * launched closure goes to the handler built by SeldaroScope.loggingExceptionHandler under the
     * BusinessNetwork label. No method in this class cancels the scope.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher + SeldaroScope.loggingExceptionHandler("BusinessNetwork"))

    /**
     * Fire-and-forget: the closure is handed to scope.launch and this returns before any network
     * work starts. Work runs on the injected dispatcher, which is Dispatchers.Default unless
     * another is passed.
     */
    override fun retrieve(request: RetrieveBusinessRequest, onResult: (RetrieveBusinessResponse?) -> Unit) {
        scope.launch(block = BusinessNetworkRetrieveClosure(onResult, this, request))
    }

    override fun retrieveSingleBusiness(
        request: RetrieveSingleBusinessRequest,
        onResult: (RetrieveSingleBusinessResponse?) -> Unit
    ) {
        scope.launch(block = BusinessNetworkRetrieveSingleBusinessClosure(onResult, this, request))
    }

    override fun create(request: CreateBusinessRequest, onResult: (CreateBusinessResponse?) -> Unit) {
        scope.launch(block = BusinessNetworkCreateClosure(onResult, this, request))
    }

    override fun onboard(request: CreateBusinessRequest, onResult: (OnboardingResponse?) -> Unit) {
        scope.launch(block = BusinessNetworkOnboardClosure(onResult, this, request))
    }

    override fun update(request: UpdateBusinessRequest, onResult: (UpdateBusinessResponse?) -> Unit) {
        scope.launch(block = BusinessNetworkUpdateClosure(onResult, this, request))
    }

    /**
     * Launches the delete closure. Unlike the other callbacks, onResult takes a plain Boolean, so
     * it has no null to signal a missing result.
     */
    override fun delete(id: String, onResult: (Boolean) -> Unit) {
        scope.launch(block = BusinessNetworkDeleteClosure(onResult, this, id))
    }

    /**
     * Unlike the launch-based calls, this suspends in the caller's coroutine until the request
     * finishes, then calls onResult once. getOrNull turns every failure into null, so the ApiError
     * detail is available only from findBusinessAsync. On cancellation the exception propagates
     * and onResult is never called.
     */
    override suspend fun findBusiness(request: FindBusinessRequest, onResult: (FindBusinessResponse?) -> Unit) {
        onResult(findBusinessAsync(request).getOrNull())
    }

    /**
     * Same pattern as findBusiness: it suspends on findNearbyAsync, passes null for any failure,
     * and throws on cancellation without calling onResult.
     */
    override suspend fun findNearby(
        request: FindNearbyBusinessRequest,
        onResult: (FindBusinessResponse?) -> Unit
    ) {
        onResult(findNearbyAsync(request).getOrNull())
    }

    // retrieveAsync(request) — POST to the RETRIEVE_BUSINESS endpoint. 2xx must
    // decode to RetrieveBusinessResponse ⇒ Result.success; any non-2xx, decode
    // failure or transport error ⇒ Result.failure(ApiError). Every outcome
    // except cancellation returns a Result.
    override suspend fun retrieveAsync(request: RetrieveBusinessRequest): Result<RetrieveBusinessResponse> {
        // tag and method label the log lines. They are also passed to readCappedResponseBody and
        // apiErrorForResponseException.
        val tag = "BusinessNetwork"
        val method = "retrieve"

        return try {
            // The URL comes from SeldaroConfig for the store path and the RETRIEVE_BUSINESS key;
            // SeldaroConfig decides how the two are joined. setBody hands the request object to
            // the client to be sent as JSON.
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "RETRIEVE_BUSINESS")) {
                contentType(ContentType.Application.Json)
                // A new key is generated on every call, so calling retrieveAsync again sends a
                // separate request with its own key, not a repeat of the earlier one.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val httpCode = response.status.value
            // Capped read — see readCappedResponseBody. A failed read is
            // returned as is, before any decode.
            val body = readCappedResponseBody(response, tag, method)
                .getOrElse { return Result.failure(it) }

            // The status is checked only after the body has been read, so the error body can be
            // passed to apiErrorForErrorBody along with the code. For example, a 404 gives
            // apiErrorForErrorBody(404, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // Empty 2xx would die at decode with an opaque error; surface a
            // structured failure instead.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }

            // decoder comes from BaseNetwork. The declared type of the val fixes the type
            // argument, so the reified decodeFromString uses RetrieveBusinessResponse's
            // serializer.
            val decoded: RetrieveBusinessResponse = try {
                decoder.decodeFromString(body)
            } catch (e: CancellationException) {
                throw e   // always rethrow cancellation — structured concurrency
            } catch (e: Exception) {
                // Any other exception from decoding, such as a missing required field, becomes
                // decode_error with the 2xx code attached. This separates "the server answered but
                // the shape did not match" from transport failures.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
            SeldaroLogger.d(tag, "$method: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException when response validation is enabled on the client.
            // When that is off, the isSuccess check above handles non-2xx statuses.
            // apiErrorForResponseException does the mapping.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay above the IOException catch. Ktor's HttpRequestTimeoutException is an
            // IOException on the JVM, so swapping the two would report timeouts as
            // ApiError.Network instead of ApiError.Timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and other I/O failures map to ApiError.Network with code network_error. A
            // null exception message falls back to fixed text.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Last-resort branch: anything not caught above is also reported as network_error, so
            // the code alone does not tell it apart from a real I/O failure; the cause keeps the
            // original throwable.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    // Fetches a single business from the store endpoint and turns every outcome into a Result.
    override suspend fun retrieveSingleBusinessAsync(request: RetrieveSingleBusinessRequest): Result<RetrieveSingleBusinessResponse> {
        val tag = "BusinessNetwork"
        val method = "retrieveSingleBusiness"
        return try {
            val path = "/api/store/"
            val url = SeldaroConfig.shared().getRestApiEndPointFor(path, "RETRIEVE_SINGLE_BUSINESS")

            // Built with client.request and an explicit POST method. Unlike the other calls in
            // this class, it sets no Idempotency-Key header.
            val response = client.request {
                this.method = HttpMethod.Post
                this.url(url)
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val code = response.status.value
            // A failed capped read returns at once, before the status is examined. So even a 500
            // whose body cannot be read reports the read failure, not an HTTP error.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(
                    apiErrorForErrorBody(code, body)
                )
            }

            // Example: a 204 No Content passes isSuccess but has a blank body, giving
            // ApiError.Server with code empty_response and httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = code))
            }

            // This try is the last expression of the outer try. Its value, either the success or
            // the decode failure, becomes the method's result without a return.
            try {
                val result = decoder.decodeFromString<RetrieveSingleBusinessResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = code))
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // Posts a create-business request and maps the outcome to a Result.
    override suspend fun createAsync(request: CreateBusinessRequest): Result<CreateBusinessResponse> {
        val tag = "BusinessNetwork"
        val funcName = "create"
        return try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "CREATE_BUSINESS")
            // The request is built in a standalone HttpRequestBuilder and then executed through
            // HttpStatement instead of client.post. The method, content type, key header and body
            // are the same as in the other calls.
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(urlString)
                contentType(ContentType.Application.Json)
                // A new idempotency key is minted for every call.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }

            val httpResponse: HttpResponse = HttpStatement(builder, client).execute()
            val httpCode = httpResponse.status.value

            // Same order as everywhere else: a read failure is returned before the status or the
            // body content is looked at.
            val rawBody = readCappedResponseBody(httpResponse, tag, funcName).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$funcName: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, rawBody))
            }

            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$funcName: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpCode))
            }

            try {
                // Passes the serializer explicitly instead of inferring it from a reified type
                // argument. The decoder and target type are the same as in the other methods.
                val decoded = decoder.decodeFromString(CreateBusinessResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$funcName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$funcName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, funcName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$funcName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$funcName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$funcName failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Sends the same CreateBusinessRequest type as createAsync, but to the ONBOARD_BUSINESS key,
     * and decodes an OnboardingResponse. Failure handling is the same as in the other calls.
     */
    override suspend fun onboardAsync(request: CreateBusinessRequest): Result<OnboardingResponse> {
        val tag = "BusinessNetwork"
        val method = "onboard"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "ONBOARD_BUSINESS")
            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed body read is passed on as the call's failure
            val bodyText = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // An if/else-if chain whose value is the try's result, so only the body-read failure
            // needs an explicit return. The status check comes before the blank check, as in the
            // other methods.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            } else if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = decoder.decodeFromString<OnboardingResponse>(bodyText)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            httpCode
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Posts to the UPDATE_BUSINESS key. The flow is the same as the other calls, with the checks
     * written as a when expression.
     */
    override suspend fun updateAsync(request: UpdateBusinessRequest): Result<UpdateBusinessResponse> {
        val tag = "BusinessNetwork"
        val method = "update"
        return try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "UPDATE_BUSINESS")
            ) {
                contentType(ContentType.Application.Json)
                // A new key per call so the server can drop duplicated submissions
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            when {
                // Branches are tried top to bottom, so a non-2xx status wins over a blank body.
                // For example, a 500 with an empty body goes to apiErrorForErrorBody(500, "")
                // rather than empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", httpCode),
                    )
                }
                else -> try {
                    // Reached only for a 2xx status with a non-blank body. The when, and therefore
                    // the try, takes the value of this inner try.
                    val decoded = decoder.decodeFromString<UpdateBusinessResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            httpCode,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e,
                ),
            )
        } catch (e: Throwable) {
            // Catch-all for anything not matched above. It passes the cause as the third
            // positional argument of ApiError.Network, where other methods name it.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e,
                ),
            )
        }
    }

    // Posts the request, reads the capped body and decodes it.
    override suspend fun findBusinessAsync(
        request: FindBusinessRequest
    ): Result<FindBusinessResponse> {
        val tag = "BusinessNetwork"
        val method = "findBusiness"


        return try {
            // Posts to the FIND_BUSINESS key. findBusiness waits on this call and hands its value,
            // or null, to the callback.
            val baseUrl =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "FIND_BUSINESS")

            val response = client.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }

            val httpCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            // getOrElse is inline, so the return inside its lambda exits findBusinessAsync itself
            // with the read error.
            val body = bodyResult.getOrElse { err ->
                return Result.failure(err)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpCode
                    )
                )
            }

            // The value of this try is the method's result: either the parsed response or a
            // decode_error that carries the 2xx code.
            try {
                val parsed = decoder.decodeFromString<FindBusinessResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    // Business REST calls. findNearbyAsync posts the request, reads and decodes the
    // response body, and maps each failure to a Result.
    /**
     * POST /api/store/NEARBY_BUSINESS  <br/>
     */
    override suspend fun findNearbyAsync(request: FindNearbyBusinessRequest): Result<FindBusinessResponse> {
        val tag = "BusinessNetwork"
        val method = "findNearby"
        return try {
            // The URL uses the NEARBY_BUSINESS key. The result type is the same
            // FindBusinessResponse that findBusinessAsync returns.
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "NEARBY_BUSINESS")
            val response = client.request {
                this.method = HttpMethod.Post
                url(urlString)
                contentType(ContentType.Application.Json)
                // Fresh key per call.
                header("Idempotency-Key", IdempotencyKey.fresh())

                setBody(request)
            }
            val httpCode: Int = response.status.value
            // fold splits on the body read. onFailure returns from findNearbyAsync at once; the
            // return is non-local because fold is inline. The value of onSuccess, built by the
            // usual status, blank and decode checks, becomes the try's result.
            readCappedResponseBody(response, tag, method).fold(
                onFailure = { error -> return Result.failure(error) },
                onSuccess = { bodyText ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, bodyText))
                    } else if (bodyText.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(ApiError.Server(code = "empty_response",
                            message = "Server returned empty response", httpCode = httpCode))
                    } else {
                        try {
                            val decoded = decoder.decodeFromString(FindBusinessResponse.serializer(), bodyText)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server(code = "decode_error",
                                message = "Response could not be decoded: ${e.message}", httpCode = httpCode))
                        }
                    }
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${io.message}", io)
            Result.failure(ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Unlike the other Async calls, the success value is a Boolean taken from the response's
     * status field rather than the decoded object.
     */
    override suspend fun deleteAsync(id: String): Result<Boolean> {
        val tag = "BusinessNetwork"
        val method = "delete"

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "DELETE_BUSINESS")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                // The bare id is wrapped in IdRequest to form the JSON body.
                setBody(IdRequest(id))
            }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, tag, method).getOrElse {
                return Result.failure(it)
            }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    return Result.failure(
                        apiErrorForErrorBody(httpCode, responseBody)
                    )
                }
                responseBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    return Result.failure(
                        ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpCode)
                    )
                }
                else -> {
                    try {
                        // Decoded as DeleteBusinessResponse only to read its status; the rest of
                        // the response is discarded.
                        val apiResponse = decoder.decodeFromString(DeleteBusinessResponse.serializer(), responseBody)
                        SeldaroLogger.d(tag, "$method: success")
                        // A decoded body whose status is anything other than exactly SUCCESS still
                        // gives Result.success(false), not a failure. For example, a status of
                        // "PENDING" gives success(false). Only read, HTTP, blank or decode
                        // problems produce Result.failure.
                        return Result.success(apiResponse.status == SUCCESS)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        return Result.failure(
                            ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = httpCode)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Each branch here returns explicitly instead of using the expression style of the
            // other methods. Each exception type maps to the same ApiError as in those methods.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    companion object {
        /**
         * Returns whatever BusinessNetwork the Koin container provides. The instance is not built
         * here, so its client and dispatcher come from where it is registered, not from the
         * constructor defaults.
         */
        fun shared(): BusinessNetwork {
            return SeldaroKoin.get<BusinessNetwork>()
        }
    }
}
