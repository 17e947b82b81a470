/*
 * Sends business-configuration, currency and product requests to the REST backend and turns the
 * replies into typed responses. Each operation resolves a URL from a path and an endpoint key
 * through SeldaroConfig. It then POSTs the request as JSON through seldaroClient with a per-call
 * Idempotency-Key header, checks the body and status, and decodes with the shared json instance.
 * Callback methods turn blank bodies, error statuses and exceptions into a null passed to
 * onResult, while the Async methods map the same outcomes onto distinct ApiError kinds inside a
 * Result. Coroutine cancellation is rethrown rather than reported. Only retrieveAllProduct
 * launches work on the class-owned scope; the other methods suspend in the caller's coroutine.
 */
package com.seldaro.business.feature.businessConfig.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.businessConfig.network.CreateBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.CreateBusinessConfigResponse
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigResponse
import com.seldaro.core.feature.businessConfig.network.UpdateBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.UpdateBusinessConfigResponse
import com.seldaro.core.feature.currency.network.FetchAllCurrencyRequest
import com.seldaro.core.feature.currency.network.FetchAllCurrencyResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Network calls for business configuration, currencies and products.  Every
 * method POSTs a JSON body through the shared Ktor [seldaroClient] to an
 * endpoint resolved via [SeldaroConfig], with a fresh `Idempotency-Key`
 * header, and decodes responses with [AppJson.json].
 *
 * The callback variants report failures as `null`; the `*Async` variants
 * return a [Result].
 */
class BusinessConfigNetwork : IBusinessConfigNetwork {

    /**
     * Scope used only by retrieveAllProduct. The SupervisorJob keeps one failed launch from
     * cancelling later ones, and Dispatchers.Default runs them off the caller's thread. Uncaught
     * exceptions go to the handler built by SeldaroScope.loggingExceptionHandler with this class's
     * tag. Jobs launched here live as long as the instance, not as long as the caller.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("BusinessConfigNetwork"),
    )
    /**
     * Single decoder for every response in this class, so whatever AppJson.json is configured to
     * accept or reject applies to all methods here at once.
     */
    val json: Json = AppJson.json

    // ── createBusinessConfig ──────────────────────────────────────────────

    /**
     * POST `/api/store/config/`.
     *
     * A blank body yields `null`; a non-2xx status is logged and yields `null`;
     * any other failure is logged and yields `null`. For a [Result] use
     * [createBusinessConfigAsync].
     */
    override suspend fun createBusinessConfig(
        request: CreateBusinessConfigRequest,
        onResult: (CreateBusinessConfigResponse?) -> Unit,
    ) {
        // Key passed with the path to getRestApiEndPointFor; create, update and retrieve share
        // "/api/store/config/" and differ only in this key.
        val endPoint = "CREATE_BUSINESS_CONFIGURATION"
        val path = "/api/store/config/"
        // Resolved outside the try, so an exception from getRestApiEndPointFor reaches the caller
        // and onResult is never called. The Async form resolves inside its try and returns a
        // failure instead.
        val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor(path, endPoint)
        // The try is an expression whose value is either the decoded response or the null from the
        // catch, and the single onResult call at the end receives it. The early exits call
        // onResult themselves and then return, so that final call is skipped and the callback
        // fires exactly once.
        val result = try {
            val response: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // Read in full with bodyAsText, while the Async form reads through
            // readCappedResponseBody.
            val responseJson = response.bodyAsText()
            // Blankness is checked before status, so a blank reply yields null with no error log
            // whatever the status. For example, a 500 with an empty body reaches onResult(null)
            // silently, while a 500 with a JSON body is logged below first.
            if (responseJson.isBlank()) {
                onResult(null); return
            }
            SeldaroLogger.d("BusinessConfigNetwork", "[createBusinessConfig] response received, ${responseJson.length} bytes")
            // isSuccess accepts 200 through 299; the error body is dropped here and the callback
            // only sees null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "BusinessConfigNetwork",
                    "createBusinessConfig: HTTP ${response.status.value}",
                )
                onResult(null); return
            }
            // The nullable serializer lets a body of literal null decode to null, which reaches
            // onResult exactly like a failure. Malformed JSON or a shape mismatch throws and is
            // handled by the catch below.
            json.decodeFromString(CreateBusinessConfigResponse.serializer().nullable, responseJson)
        } catch (t: Throwable) {
            // Rethrown so a cancelled caller stops instead of receiving onResult(null). Any other
            // Throwable, Errors included, is logged and becomes null.
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("BusinessConfigNetwork", "createBusinessConfig failed", t)
            null
        }
        // Reached only after a successful decode or a caught exception; both blank and non-2xx
        // paths have already returned.
        onResult(result)
    }

    /**
     * [Result] form of [createBusinessConfig].  A non-2xx status becomes a
     * failure built from the error body.
     */
    suspend fun createBusinessConfigAsync(
        request: CreateBusinessConfigRequest,
    ): Result<CreateBusinessConfigResponse> {
        val endPoint = "CREATE_BUSINESS_CONFIGURATION"
        val path = "/api/store/config/"
        val methodName = "createBusinessConfig"
        // Generated once before the request, so every call sends its own key and two calls with
        // equal requests carry different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Inside the try, so a failure resolving the URL falls to the last catch and becomes
            // ApiError.Network "network_error".
            val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor(path, endPoint)
            val response: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read so the error, blank and decode branches can all
            // report the HTTP status.
            val code = response.status.value
            // readCappedResponseBody returns a Result. Because getOrElse is inline, the return
            // inside it exits this method with that failure unchanged, bypassing the when and
            // every catch clause below.
            val body = readCappedResponseBody(response, "BusinessConfigNetwork", methodName).getOrElse { return Result.failure(it) }
            when {
                // Status is tested before blankness, the reverse of the callback form. A 500 with
                // an empty body therefore goes to apiErrorForErrorBody(500, ""), while a 204 with
                // an empty body passes isSuccess and becomes ApiError.Server "empty_response"
                // carrying 204.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                }
                else -> try {
                    // The serializer here is not nullable, so a body of literal null throws and
                    // ends as decode_error instead of a success.
                    Result.success(json.decodeFromString(CreateBusinessConfigResponse.serializer(), body)).also {
                        SeldaroLogger.d("BusinessConfigNetwork", "$methodName: success")
                    }
                } catch (decodeEx: kotlinx.coroutines.CancellationException) {
                    throw decodeEx
                } catch (decodeEx: Exception) {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                    // The real status code, for example 200, is kept so callers can tell a
                    // malformed success body from a transport failure.
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeEx.message}", code))
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (rex: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(rex, "BusinessConfigNetwork", methodName))
        } catch (tex: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName timed out: ${tex.message}", tex)
            Result.failure(ApiError.Timeout(message = tex.message ?: "Request timed out", cause = tex))
        } catch (io: java.io.IOException) {
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            // Any other failure is reported as a generic network_error.
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // ── updateBusinessConfig ──────────────────────────────────────────────

    /** POST `/api/store/config/`. A blank body, a non-2xx status or any failure yields `null`; use [updateBusinessConfigAsync] for a [Result]. */
    override suspend fun updateBusinessConfig(
        request: UpdateBusinessConfigRequest,
        onResult: (UpdateBusinessConfigResponse?) -> Unit,
    ) {
        // Same flow as createBusinessConfig, with its own copy of every step, so a change to
        // status or blank handling there does not reach this method.
        val endPoint = "UPDATE_BUSINESS_CONFIGURATION"
        val path = "/api/store/config/"
        // As in create, an exception here escapes to the caller and onResult is never called.
        val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor(path, endPoint)
        val result = try {
            val response: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val responseJson = response.bodyAsText()
            // A blank body returns null before the status is checked, so an empty error reply is
            // not logged.
            if (responseJson.isBlank()) {
                onResult(null); return
            }
            SeldaroLogger.d("BusinessConfigNetwork", "[updateBusinessConfig] response received, ${responseJson.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "BusinessConfigNetwork",
                    "updateBusinessConfig: HTTP ${response.status.value}",
                )
                onResult(null); return
            }
            // A literal null body decodes to null and is indistinguishable from a failure for the
            // callback.
            json.decodeFromString(UpdateBusinessConfigResponse.serializer().nullable, responseJson)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("BusinessConfigNetwork", "updateBusinessConfig failed", t)
            null
        }
        // Single callback for the decode and exception paths; the early exits above have already
        // called onResult.
        onResult(result)
    }

    /** [Result] form of [updateBusinessConfig]. */
    suspend fun updateBusinessConfigAsync(
        request: UpdateBusinessConfigRequest,
    ): Result<UpdateBusinessConfigResponse> {
        val endPoint = "UPDATE_BUSINESS_CONFIGURATION"
        val path = "/api/store/config/"
        val methodName = "updateBusinessConfig"
        // Per-call key, as in createBusinessConfigAsync; the branch order below is the same, with
        // only the key, log name and serializer changed.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor(path, endPoint)
            val response: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // A failed capped read returns directly from updateBusinessConfigAsync through the
            // inline getOrElse.
            val body = readCappedResponseBody(response, "BusinessConfigNetwork", methodName).getOrElse { return Result.failure(it) }
            when {
                // Status before blankness: a 404 with an empty body maps through
                // apiErrorForErrorBody, not empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                }
                else -> try {
                    // A literal null body fails here as decode_error because the serializer is
                    // non-nullable.
                    Result.success(json.decodeFromString(UpdateBusinessConfigResponse.serializer(), body)).also {
                        SeldaroLogger.d("BusinessConfigNetwork", "$methodName: success")
                    }
                } catch (decodeEx: kotlinx.coroutines.CancellationException) {
                    throw decodeEx
                } catch (decodeEx: Exception) {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeEx.message}", code))
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (rex: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(rex, "BusinessConfigNetwork", methodName))
        } catch (tex: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName timed out: ${tex.message}", tex)
            Result.failure(ApiError.Timeout(message = tex.message ?: "Request timed out", cause = tex))
        } catch (io: java.io.IOException) {
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            // Any other failure is reported as a generic network_error.
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // ── retrieveBusinessConfig ────────────────────────────────────────────

    /**
     * POST `/api/store/config/`.
     * A non-2xx status is raised as an error, which is logged and reported as `null`.
     */
    override suspend fun retrieveBusinessConfig(
        request: FetchBusinessConfigRequest,
        onResult: (FetchBusinessConfigResponse?) -> Unit,
    ) {
        val endPoint = "RETRIEVE_BUSINESS_CONFIGURATION"
        val path = "/api/store/config/"
        // Resolved outside the try, as in the other callback methods.
        val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor(path, endPoint)
        val result = try {
            val response: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val responseJson = response.bodyAsText()
            // A blank body still yields null before the status is checked, so a blank 404 never
            // reaches the error() call below.
            if (responseJson.isBlank()) {
                onResult(null); return
            }
            SeldaroLogger.d("BusinessConfigNetwork", "[retrieveBusinessConfig] response received, ${responseJson.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "BusinessConfigNetwork",
                    "retrieveBusinessConfig: HTTP ${response.status.value}",
                )
                // error() throws IllegalStateException, which the catch below logs as
                // "retrieveBusinessConfig failed" and turns into null. Unlike create and update, a
                // non-2xx reply with a body therefore writes two error logs.
                error("Server returned ${response.status.value}")
            }
            // A literal null body decodes to null, so the callback cannot tell it from a failure.
            json.decodeFromString(FetchBusinessConfigResponse.serializer().nullable, responseJson)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("BusinessConfigNetwork", "retrieveBusinessConfig failed", t)
            null
        }
        onResult(result)
    }

    /** [Result] form of [retrieveBusinessConfig]. */
    suspend fun retrieveBusinessConfigAsync(
        request: FetchBusinessConfigRequest,
    ): Result<FetchBusinessConfigResponse> {
        val endPoint = "RETRIEVE_BUSINESS_CONFIGURATION"
        val path = "/api/store/config/"
        val methodName = "retrieveBusinessConfig"
        // Fresh key per call; the branches below match createBusinessConfigAsync.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor(path, endPoint)
            val response: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // A failed capped read is returned unchanged, skipping every catch clause.
            val body = readCappedResponseBody(response, "BusinessConfigNetwork", methodName).getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                }
                else -> try {
                    // Decoded with the non-nullable serializer, so a null body becomes
                    // decode_error.
                    Result.success(json.decodeFromString(FetchBusinessConfigResponse.serializer(), body)).also {
                        SeldaroLogger.d("BusinessConfigNetwork", "$methodName: success")
                    }
                } catch (decodeEx: kotlinx.coroutines.CancellationException) {
                    throw decodeEx
                } catch (decodeEx: Exception) {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeEx.message}", code))
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (rex: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(rex, "BusinessConfigNetwork", methodName))
        } catch (tex: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName timed out: ${tex.message}", tex)
            Result.failure(ApiError.Timeout(message = tex.message ?: "Request timed out", cause = tex))
        } catch (io: java.io.IOException) {
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            // Any other failure is reported as a generic network_error.
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // ── retrieveAllCurrency ───────────────────────────────────────────────

    /** POST `/api/currency/`. A blank body, a non-2xx status or any failure yields `null`; use [retrieveAllCurrencyAsync] for a [Result]. */
    override suspend fun retrieveAllCurrency(
        request: FetchAllCurrencyRequest,
        onResult: (FetchAllCurrencyResponse?) -> Unit,
    ) {
        // Key for the currency list, resolved with its own path rather than the store
        // configuration path.
        val endPoint = "RETRIEVE_CURRENCY"
        val path = "/api/currency/"
        val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor(path, endPoint)
        val result = try {
            val response: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val responseJson = response.bodyAsText()
            // Blankness before status again: an empty reply gives null with no log whatever the
            // status.
            if (responseJson.isBlank()) {
                onResult(null); return
            }
            SeldaroLogger.d("BusinessConfigNetwork", "[retrieveAllCurrency] response received, ${responseJson.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "BusinessConfigNetwork",
                    "retrieveAllCurrency: HTTP ${response.status.value}",
                )
                // The error body is discarded; only the HTTP code is logged.
                onResult(null); return
            }
            // A literal null body decodes to null and reaches onResult as if it had failed.
            json.decodeFromString(FetchAllCurrencyResponse.serializer().nullable, responseJson)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("BusinessConfigNetwork", "retrieveAllCurrency failed", t)
            null
        }
        onResult(result)
    }

    /** [Result] form of [retrieveAllCurrency]. */
    suspend fun retrieveAllCurrencyAsync(
        request: FetchAllCurrencyRequest,
    ): Result<FetchAllCurrencyResponse> {
        val endPoint = "RETRIEVE_CURRENCY"
        val path = "/api/currency/"
        val methodName = "retrieveAllCurrency"
        // Fresh key per call, so repeated currency fetches never share a key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor(path, endPoint)
            val response: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, "BusinessConfigNetwork", methodName).getOrElse { return Result.failure(it) }
            when {
                // Status first: a 503 with an empty body goes to apiErrorForErrorBody(503, ""),
                // not empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                }
                else -> try {
                    // The non-nullable serializer turns a null body into decode_error.
                    Result.success(json.decodeFromString(FetchAllCurrencyResponse.serializer(), body)).also {
                        SeldaroLogger.d("BusinessConfigNetwork", "$methodName: success")
                    }
                } catch (decodeEx: kotlinx.coroutines.CancellationException) {
                    throw decodeEx
                } catch (decodeEx: Exception) {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeEx.message}", code))
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (rex: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(rex, "BusinessConfigNetwork", methodName))
        } catch (tex: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // Must keep its place above IOException so timeouts are not reported as network_error.
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName timed out: ${tex.message}", tex)
            Result.failure(ApiError.Timeout(message = tex.message ?: "Request timed out", cause = tex))
        } catch (io: java.io.IOException) {
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            // Any other failure is reported as a generic network_error.
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // ── retrieveAllProduct ────────────────────────────────────────────────

    /** Fire-and-forget product retrieval; the request runs on [scope]. */
    override fun retrieveAllProduct(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit,
    ) {
        // Returns at once without exposing the Job, so the caller cannot cancel or await the work.
        // The block is a BusinessConfigNetworkRetrieveAllProductClosure built from onResult, this
        // and request, and it must fit the suspend CoroutineScope.() -> Unit that launch expects.
        // Its code runs on a Dispatchers.Default thread rather than the caller's thread.
        scope.launch(block = BusinessConfigNetworkRetrieveAllProductClosure(onResult, this, request))
    }

    /**
     * [Result] form of the product retrieval, POST `/api/inventory/product/`.
     */
    suspend fun retrieveAllProductAsync(
        request: RetrieveProductRequest,
    ): Result<RetrieveProductResponse> {
        // Key for product retrieval, paired with "/api/inventory/product/" when
        // getRestApiEndPointFor builds the URL.
        val endPoint = "RETRIEVE_PRODUCT"
        val path = "/api/inventory/product/"
        val methodName = "retrieveAllProduct"
        // Created before the try so the key is fixed for this call even if URL resolution then
        // fails.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor(path, endPoint)
            val response: HttpResponse = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // A failed capped read exits retrieveAllProductAsync directly with that failure.
            val body = readCappedResponseBody(response, "BusinessConfigNetwork", methodName).getOrElse { return Result.failure(it) }
            when {
                // Status before blankness: a 204 with an empty body becomes ApiError.Server
                // "empty_response" with code 204, while a 500 with an empty body goes to
                // apiErrorForErrorBody.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                }
                else -> try {
                    // A literal null body throws here and becomes decode_error carrying the 2xx
                    // code.
                    Result.success(json.decodeFromString(RetrieveProductResponse.serializer(), body)).also {
                        SeldaroLogger.d("BusinessConfigNetwork", "$methodName: success")
                    }
                } catch (decodeEx: kotlinx.coroutines.CancellationException) {
                    throw decodeEx
                } catch (decodeEx: Exception) {
                    SeldaroLogger.e("BusinessConfigNetwork", "$methodName: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeEx.message}", code))
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // Rethrown so the launch on scope, or any other caller, is cancelled rather than
            // handed a failure.
            throw ce
        } catch (rex: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(rex, "BusinessConfigNetwork", methodName))
        } catch (tex: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // Above IOException on purpose, since Ktor's timeout exception is an IOException.
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName timed out: ${tex.message}", tex)
            Result.failure(ApiError.Timeout(message = tex.message ?: "Request timed out", cause = tex))
        } catch (io: java.io.IOException) {
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            // Any other failure is reported as a generic network_error.
            SeldaroLogger.e("BusinessConfigNetwork", "$methodName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * shared() asks SeldaroKoin on each call; whether the same instance comes back depends on how
     * the Koin definition is registered.
     */
    companion object {
        /** Shared instance resolved from Koin. */
        fun shared(): BusinessConfigNetwork = SeldaroKoin.get()
    }
}
