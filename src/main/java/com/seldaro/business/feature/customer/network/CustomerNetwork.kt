/*
 * Sends customer lookup, creation, update and retrieval requests as JSON POSTs to routes that
 * SeldaroConfig resolves under "/api/customer/", and hands back decoded response objects. Each
 * operation comes in two shapes: a callback form that reports any failure by passing null to
 * onResult, and an Async form that returns the Result built by safeApiCall. In both shapes every
 * invocation makes a new Idempotency-Key before sending, so no two calls share a key. Requests go
 * through the imported seldaroClient, and the callback forms decode with the decoder inherited
 * from BaseNetwork.
 */
package com.seldaro.business.feature.customer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.CreateCustomerResponse
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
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

class CustomerNetwork : BaseNetwork(), ICustomerNetwork {

    companion object {
        /**
         * Looks the instance up in the SeldaroKoin container on every call rather than holding one
         * here, so callers get whatever lifetime that registration defines.
         */
        fun shared(): CustomerNetwork = SeldaroKoin.get()
    }

    override suspend fun findCustomerByMobile(
        request: FindCustomerRequest,
        onResult: (FindCustomerResponse?) -> Unit
    ) {
        // Resolved on each invocation instead of being cached in a field; the key
        // FIND_CUSTOMER_BY_MOBILE picks the endpoint under the customer prefix.
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/customer/", "FIND_CUSTOMER_BY_MOBILE")

        // The try is an expression: result becomes the decoded body when the last line succeeds,
        // or null from the catch.
        val result = try {
            // Add a unique Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            // Lookups are sent as POST with the request as the JSON body, the same as the writes
            // below.
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val text = response.bodyAsText()
            // The blank check runs before the status check. A 500 with an empty body therefore
            // returns null without the HTTP error log. A 404 with a non-empty body logs its length
            // first and then "HTTP 404".
            if (text.isBlank()) {
                // The early exits call onResult themselves and leave the function, so the onResult
                // at the end runs only when control falls out of the try or catch.
                onResult(null)
                return
            }

            // The figure is the string's length in characters, taken after the body has been read
            // as text.
            SeldaroLogger.d("CustomerNetwork", "findCustomerByMobile: response received, ${text.length} bytes")

            // isSuccess accepts only 2xx codes, so a redirect or error status with a body is
            // dropped and never decoded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "findCustomerByMobile: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding to a nullable type means a body that is the JSON literal null yields null
            // rather than an exception. Malformed JSON throws and lands in the catch.
            decoder.decodeFromString<FindCustomerResponse?>(text)
        } catch (e: Throwable) {
            // Rethrowing cancellation lets the coroutine stop as requested instead of having its
            // cancellation reported to the caller as an ordinary null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "findCustomerByMobile failed: ${e.message}", e)
            // Transport, timeout and decoding failures all collapse into null after logging, so
            // the callback cannot tell them apart from a blank or non-2xx response.
            null
        }
        // The single hand-off point for a decoded value or a null produced by the catch.
        onResult(result)
    }

    /**
     * Same flow as findCustomerByMobile, but against CREATE_CUSTOMER. Because the key is
     * regenerated inside each invocation, a caller that retries by calling again sends a different
     * Idempotency-Key each time.
     */
    override suspend fun createCustomer(
        request: CreateCustomerRequest,
        onResult: (CreateCustomerResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/customer/", "CREATE_CUSTOMER")

        val result = try {
            // Add a unique Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                onResult(null)
                return
            }

            SeldaroLogger.d("CustomerNetwork", "createCustomer: response received, ${text.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "createCustomer: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            decoder.decodeFromString<CreateCustomerResponse?>(text)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "createCustomer failed: ${e.message}", e)
            null
        }
        onResult(result)
    }

    /**
     * Same flow against UPDATE_CUSTOMER, with the same blank-then-status ordering and null
     * reporting.
     */
    override suspend fun updateCustomer(
        request: UpdateCustomerRequest,
        onResult: (UpdateCustomerResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/customer/", "UPDATE_CUSTOMER")

        val result = try {
            // Add a unique Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                onResult(null)
                return
            }

            SeldaroLogger.d("CustomerNetwork", "updateCustomer: response received, ${text.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "updateCustomer: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            decoder.decodeFromString<UpdateCustomerResponse?>(text)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "updateCustomer failed: ${e.message}", e)
            null
        }
        onResult(result)
    }

    /**
     * Same flow against RETRIEVE_CUSTOMER, decoding into FetchCustomerResponse.
     */
    override suspend fun retrieveCustomer(
        request: FetchCustomerRequest,
        onResult: (FetchCustomerResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/customer/", "RETRIEVE_CUSTOMER")

        val result = try {
            // Add a unique Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                onResult(null)
                return
            }

            SeldaroLogger.d("CustomerNetwork", "retrieveCustomer: response received, ${text.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "retrieveCustomer: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            decoder.decodeFromString<FetchCustomerResponse?>(text)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "retrieveCustomer failed: ${e.message}", e)
            null
        }
        onResult(result)
    }

    /**
     * Posts to the same RETRIEVE_CUSTOMER route with the same request and response types as
     * retrieveCustomer. It differs only in its log lines: an error for a blank body and the
     * requested page number.
     */
    override suspend fun fetchPaginated(
        request: FetchCustomerRequest,
        onResult: (FetchCustomerResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/customer/", "RETRIEVE_CUSTOMER")

        val result = try {
            // Add a unique Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                // Unlike the other callback methods, a blank body here is logged as an error
                // before null is reported.
                SeldaroLogger.e("CustomerNetwork", "fetchPaginated: null response or payload")
                onResult(null)
                return
            }

            // The page comes from the request. This line is written before the status check, so it
            // also appears for non-2xx responses.
            SeldaroLogger.d("CustomerNetwork", "fetchPaginated page=${request.page}: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "fetchPaginated: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            decoder.decodeFromString<FetchCustomerResponse?>(text)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "fetchPaginated failed: ${e.message}", e)
            null
        }
        onResult(result)
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Result-returning variants of the callback versions above: failures come
    // back as a failed Result carrying an ApiError instead of a bare null.
    // ──────────────────────────────────────────────────────────────────────────

    suspend fun findCustomerByMobileAsync(request: FindCustomerRequest): Result<FindCustomerResponse> {
        // Add a unique Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // The key is created outside the block passed to safeApiCall. Should that block run more
        // than once, every run carries the same key. The tag and method strings match the labels
        // used in the callback variant's logs.
        return safeApiCall<FindCustomerResponse>(
            tag = "CustomerNetwork",
            method = "findCustomerByMobile",
            json = decoder
        ) {
            // The route is resolved inside the block, so it is read only when safeApiCall runs the
            // request.
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "FIND_CUSTOMER_BY_MOBILE")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Mirrors createCustomer, with one fresh key per call of this function, and returns the Result
     * from safeApiCall instead of invoking a callback.
     */
    suspend fun createCustomerAsync(request: CreateCustomerRequest): Result<CreateCustomerResponse> {
        // Add a unique Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<CreateCustomerResponse>(
            tag = "CustomerNetwork",
            method = "createCustomer",
            json = decoder
        ) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "CREATE_CUSTOMER")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Mirrors updateCustomer, posting the UpdateCustomerRequest as JSON to UPDATE_CUSTOMER.
     */
    suspend fun updateCustomerAsync(request: UpdateCustomerRequest): Result<UpdateCustomerResponse> {
        // Add a unique Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<UpdateCustomerResponse>(
            tag = "CustomerNetwork",
            method = "updateCustomer",
            json = decoder
        ) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "UPDATE_CUSTOMER")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Mirrors retrieveCustomer against RETRIEVE_CUSTOMER, with the result typed as
     * FetchCustomerResponse.
     */
    suspend fun retrieveCustomerAsync(request: FetchCustomerRequest): Result<FetchCustomerResponse> {
        // Add a unique Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<FetchCustomerResponse>(
            tag = "CustomerNetwork",
            method = "retrieveCustomer",
            json = decoder
        ) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "RETRIEVE_CUSTOMER")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Identical to retrieveCustomerAsync apart from the method label handed to safeApiCall: same
     * route, request type and response type.
     */
    suspend fun fetchPaginatedAsync(request: FetchCustomerRequest): Result<FetchCustomerResponse> {
        // Add a unique Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<FetchCustomerResponse>(
            tag = "CustomerNetwork",
            method = "fetchPaginated",
            json = decoder
        ) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "RETRIEVE_CUSTOMER")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

}
