/*
 * Calls the workforce employee REST endpoints to find a user and to create, update, retrieve and
 * delete employees. Each call sends a JSON POST to an address resolved from SeldaroConfig, with a
 * freshly generated Idempotency-Key header. The callback methods pass the decoded reply to
 * onResult, or null for a blank body, a non-success status or a caught failure. The Async methods
 * return a Result whose failure carries an ApiError that separates HTTP errors, empty or
 * undecodable bodies, timeouts and I/O errors. They read the body through readCappedResponseBody
 * before checking the status, and retrieveAsync goes through the shared performPost helper. Every
 * path rethrows CancellationException, and the companion's shared() resolves an instance from
 * Koin's root scope.
 */
package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.CreateEmployeeResponse
import com.seldaro.core.feature.employee.network.DeleteEmployeeResponse
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.FindUserResponse
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

// Suspending network calls that find a user and create, update, retrieve and
// delete employees, posting each request as JSON and decoding the reply.
class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    /**
     * The FIND_USER endpoint is resolved outside the try, so an exception from SeldaroConfig
     * propagates to the caller instead of reaching onResult. Every later step, including the
     * request, the body read and decoding, either ends in onResult with a value or null, or
     * rethrows cancellation.
     */
    override suspend fun findUser(request: FindUserRequest, onResult: (FindUserResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "FIND_USER")
        val result = try {
            // A new key is generated on every invocation, so calling findUser twice with the same
            // request sends two different keys.
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            // The whole reply is read as text before the status is examined; the Async methods
            // read through readCappedResponseBody instead.
            val json: String = response.bodyAsText()
            // The blank check runs before the status check. For example, a 500 with an empty body
            // reaches onResult(null) without the HTTP error being logged, and the return skips the
            // final onResult(result).
            if (json.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "findUser: response received, ${json.length} bytes")
            // Only a non-blank body gets here. A non-2xx status is logged with its numeric code
            // and reported as null, and the body text is discarded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "findUser: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Decoding through the nullable serializer lets a body of literally null decode to a
            // null result instead of throwing. Malformed JSON throws and is turned into null by
            // the catch below.
            decoder.decodeFromString(FindUserResponse.serializer().nullable, json)
        } catch (e: Throwable) {
            // Cancellation is rethrown before logging, so a cancelled coroutine stops instead of
            // invoking the callback with null.
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "findUser failed: ${e.message}", e)
            null
        }
        // Reached with the decoded value on success, or with null from the catch. The blank-body
        // and non-success branches have already called onResult and returned.
        onResult(result)
    }

    /**
     * Follows the same flow as findUser against the CREATE_EMPLOYEE key. A blank body or a
     * non-success status short-circuits to onResult(null), a 2xx body is decoded, and any
     * non-cancellation exception is logged and becomes null.
     */
    override suspend fun createEmployee(request: CreateEmployeeRequest, onResult: (CreateEmployeeResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "CREATE_EMPLOYEE")
        val result = try {
            // A fresh key is made per call, so a caller retrying a create gets a different
            // Idempotency-Key each time.
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val json: String = response.bodyAsText()
            if (json.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "createEmployee: response received, ${json.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "createEmployee: HTTP ${response.status.value}")
                onResult(null); return
            }
            // The nullable serializer means a JSON null body yields null rather than a decode
            // failure.
            decoder.decodeFromString(CreateEmployeeResponse.serializer().nullable, json)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "createEmployee failed: ${e.message}", e)
            null
        }
        onResult(result)
    }

    /**
     * Builds the result as one if/else expression instead of early returns, so onResult is called
     * in a single place at the end. It receives null for a blank body, null after logging for a
     * non-success status, and otherwise the decoded value.
     */
    override suspend fun updateEmployee(request: UpdateEmployeeRequest, onResult: (UpdateEmployeeResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/workforce/employee/", "UPDATE_EMPLOYEE")
        val result = try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isNotBlank()) {
                // TAG comes from the companion, and its value matches the literal tag the
                // neighbouring callback methods pass to the logger.
                SeldaroLogger.d(TAG, "updateEmployee: response received, ${raw.length} bytes")
                if (response.status.isSuccess()) {
                    // serializer<UpdateEmployeeResponse?>() builds a nullable serializer from the
                    // reified type. This has the same effect as .nullable in the sibling methods:
                    // a JSON null body gives null.
                    decoder.decodeFromString(kotlinx.serialization.serializer<UpdateEmployeeResponse?>(), raw)
                } else {
                    SeldaroLogger.e(TAG, "updateEmployee: HTTP ${response.status.value}")
                    null
                }
            } else {
                null
            }
        } catch (t: Throwable) {
            // Rethrown before the log call so cancellation never ends up as onResult(null).
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "updateEmployee failed: ${t.message}", t)
            null
        }
        onResult(result)
    }

    /**
     * Posts the request and decodes the response body as text.
     * The callback gets null on a blank body, a non-success status or a failure.
     */
    override suspend fun retrieve(
        request: FetchBusinessEmployeeRequest,
        onResult: (FetchEmployeeResponse?) -> Unit
    ) {
        // This overload takes a FetchBusinessEmployeeRequest and uses the RETRIEVE_EMPLOYEE key.
        // The overload below takes a FetchEmployeeRequest and targets RETRIEVE_FOR_USER, and both
        // report a FetchEmployeeResponse.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(endPoint = "/api/workforce/employee/", appServiceKey = "RETRIEVE_EMPLOYEE")
        val result = try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Empty or whitespace-only text ends the call with onResult(null) on the next line;
            // otherwise the length is logged.
            val text = response.bodyAsText()
            if (text.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "retrieve: response received, ${text.length} bytes")
            // A non-success status is logged with its code and reported as null, after the
            // blank-body check has already passed.
            if (!response.status.isSuccess()) { SeldaroLogger.e("EmployeeNetwork", "retrieve: HTTP ${response.status.value}"); onResult(null); return }
            // A literal null body decodes to null through the nullable serializer; anything
            // malformed throws into the Throwable clause.
            decoder.decodeFromString(FetchEmployeeResponse.serializer().nullable, text)
        } catch (e: CancellationException) {
            // This clause must stay above the Throwable clause because the first matching catch
            // wins. Otherwise cancellation would be logged and turned into a null result.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("EmployeeNetwork", "retrieve failed: ${e.message}", e)
            null
        }
        onResult(result)
    }

    override suspend fun retrieve(
        request: FetchEmployeeRequest,
        onResult: (FetchEmployeeResponse?) -> Unit
    ) {
        // Resolves the RETRIEVE_FOR_USER endpoint outside the try, so a failure there is thrown to
        // the caller rather than reported as null.
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "RETRIEVE_FOR_USER")
        val result = try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            // Builds the POST with the generic request builder, setting url and method explicitly.
            // The content type, idempotency header and JSON body are the same as in the post-based
            // calls.
            val httpResponse: HttpResponse = seldaroClient.request {
                this.url(endpoint)
                this.method = HttpMethod.Post
                this.contentType(ContentType.Application.Json)
                this.header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText: String = httpResponse.bodyAsText()
            // A body that is empty or only whitespace is reported as null, and the early return
            // skips the final onResult.
            if (bodyText.isNullOrBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "retrieve(user): response received, ${bodyText.length} bytes")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "retrieve: HTTP ${httpResponse.status.value}" )
                onResult(null)
                return
            }
            // The reified nullable type argument selects a serializer that accepts a JSON null
            // body and returns null for it.
            decoder.decodeFromString<FetchEmployeeResponse?>(bodyText)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Decode/transport errors surface as a null result.
            SeldaroLogger.e("EmployeeNetwork", "retrieve(user) failed: ${t.message}", t)
            null
        }
        onResult(result)
    }

    /**
     * Deletion is sent as a POST to the endpoint under the DELETE key, with the IdRequest as the
     * JSON body. Blank-body, status and failure handling are the same as in
     * retrieve(FetchEmployeeRequest).
     */
    override suspend fun deleteEmployee(request: IdRequest, onResult: (DeleteEmployeeResponse?) -> Unit) {
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "DELETE")
        val result = try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.request {
                this.url(endpoint)
                this.method = HttpMethod.Post
                this.contentType(ContentType.Application.Json)
                this.header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText: String = httpResponse.bodyAsText()
            // Blank text short-circuits to onResult(null) before the status is looked at, so an
            // empty error response is not logged as an HTTP error.
            if (bodyText.isNullOrBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "deleteEmployee: response received, ${bodyText.length} bytes")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "deleteEmployee: HTTP ${httpResponse.status.value}" )
                onResult(null)
                return
            }
            // Decoding to a nullable type means a JSON null reply becomes a null result passed to
            // onResult.
            decoder.decodeFromString<DeleteEmployeeResponse?>(bodyText)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Decode/transport errors surface as a null result.
            SeldaroLogger.e("EmployeeNetwork", "deleteEmployee failed: ${t.message}", t)
            null
        }
        onResult(result)
    }

    // Posts a find-user request and maps every outcome (HTTP error, blank or
    // undecodable body, timeout, I/O or other failure) into a Result.
    override suspend fun findUserAsync(request: FindUserRequest): Result<FindUserResponse> {
        // The key is generated before the try, once per call, and is reused only for this single
        // request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmployeeNetwork"
        val fn = "findUser"
        return try {
            // The endpoint is resolved inside the try, so an exception from SeldaroConfig comes
            // back as a network_error failure rather than being thrown, unlike in the callback
            // findUser.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/workforce/employee/",
                "FIND_USER",
            )
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status code is captured before the body is read, so every failure built below
            // can carry it.
            val statusCode = response.status.value
            val text =
                readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            // The body is read before this check so apiErrorForErrorBody can build the error from
            // both the code and the server's error text. A 409 with a JSON error body, for
            // example, is passed along with its text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error (${statusCode})")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            // Only a 2xx reaches this point. A 204, or any 2xx whose text is empty or whitespace,
            // becomes ApiError.Server with code empty_response and the real status.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode),
                )
            }
            try {
                // Uses the non-null serializer, so, unlike the callback findUser, a literal null
                // body fails to decode and becomes a decode_error failure.
                val parsed = decoder.decodeFromString(FindUserResponse.serializer(), text)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only Exception is caught here. An Error thrown while decoding escapes to the
                // outer Throwable clause and is reported as network_error.
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation raised anywhere in the try, including during the body read, is rethrown
            // before the broader clauses below can claim it.
            throw e
        } catch (e: ResponseException) {
            // A ResponseException thrown by the client is converted by
            // apiErrorForResponseException, which also receives the tag and the function name.
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            // This clause sits before the IOException clause, so a request timeout is reported as
            // ApiError.Timeout. The exception is kept as the cause, and a default message is used
            // when it has none.
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"),
            )
        } catch (e: IOException) {
            // Other I/O failures become ApiError.Network with code network_error, keeping the
            // original exception as the cause.
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"),
            )
        } catch (t: Throwable) {
            // Any remaining throwable, such as an exception from endpoint resolution, also maps to
            // network_error with a fallback message.
            SeldaroLogger.e(tag, "$fn failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed"),
            )
        }
    }

    /**
     * Uses the same mapping as findUserAsync for the CREATE_EMPLOYEE endpoint, written with
     * explicit returns. The ApiError constructors are called positionally here, so the argument
     * order code, message, then httpCode or cause must match the named form used elsewhere.
     */
    override suspend fun createEmployeeAsync(request: CreateEmployeeRequest): Result<CreateEmployeeResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "createEmployee"
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "CREATE_EMPLOYEE")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            // The inline getOrElse lets this return exit createEmployeeAsync directly with the
            // body-read failure.
            val body = readCappedResponseBody(response, TAG, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                // A non-2xx status becomes whatever apiErrorForErrorBody builds from the status
                // code and the capped error text.
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                // Positional arguments: the code empty_response, the message, then the HTTP
                // status.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
                // The declared non-null type drives the reified decodeFromString, so a JSON null
                // body fails here and is reported as decode_error.
                val decoded: CreateEmployeeResponse = decoder.decodeFromString(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${exception.message}", exception)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${exception.message}", httpCode),
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: ResponseException) {
            // A client-raised ResponseException is handed to the shared mapper with this method's
            // name.
            return Result.failure(apiErrorForResponseException(exception, TAG, method))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${exception.message}", exception)
            return Result.failure(
                ApiError.Timeout(message = exception.message ?: "Request timed out", cause = exception),
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${exception.message}", exception)
            return Result.failure(
                ApiError.Network("network_error", exception.message ?: "Network I/O error", exception),
            )
        } catch (throwable: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
            return Result.failure(
                ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable),
            )
        }
    }

    /**
     * Uses the companion constants EMPLOYEE_PATH and ENDPOINT_UPDATE. These hold the same path and
     * UPDATE_EMPLOYEE key that the callback updateEmployee passes as literals.
     */
    override suspend fun updateEmployeeAsync(request: UpdateEmployeeRequest): Result<UpdateEmployeeResponse>  {
        // One key per call, sent as the Idempotency-Key header so the backend
        // can recognise repeated deliveries of the same update.
        val idemKey = IdempotencyKey.fresh()
        val method = "updateEmployee"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(EMPLOYEE_PATH, ENDPOINT_UPDATE)
            val resp = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            // Captured right after the response arrives, so both the HTTP error branch and the
            // decode-error branch report the same status.
            val code = resp.status.value
            // The non-local return exits updateEmployeeAsync with the read failure before the
            // status is checked.
            val body = readCappedResponseBody(resp, TAG, method).getOrElse {
                return Result.failure(it)
            }
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = code,
                    ),
                )
            }
            try {
                // A non-null type argument means a null body cannot decode successfully and falls
                // into the decode_error branch.
                val parsed = decoder.decodeFromString<UpdateEmployeeResponse>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                // Rethrow cancellation instead of reporting it as a decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrow cooperative cancellation.
            throw e
        } catch (e: ResponseException) {
            // The shared helper maps the response exception to an ApiError.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Timeout is reported separately from general I/O, with a default message when the
            // exception carries none.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // Anything else is reported as a network error.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

    /**
     * Delegates everything to performPost with the RETRIEVE_EMPLOYEE endpoint and the retrieve
     * operation name. The request TypeInfo is passed explicitly because performPost's TReq is not
     * reified.
     */
    override suspend fun retrieveAsync(
        request: FetchBusinessEmployeeRequest,
    ): Result<FetchEmployeeResponse> {
        // A fresh key per call is created here and handed to performPost, which attaches it
        // unchanged under HEADER_IDEMPOTENCY_KEY.
        val idempotencyKey = IdempotencyKey.fresh()
        return performPost(
            path = EMPLOYEE_PATH,
            endpointName = ENDPOINT_RETRIEVE,
            body = request,
            requestType = typeInfo<FetchBusinessEmployeeRequest>(),
            responseSerializer = FetchEmployeeResponse.serializer(),
            idempotencyKey = idempotencyKey,
            operation = OP_RETRIEVE,
        )
    }

    /* ─── Internals ─────────────────────────────────────────────────────────── */

    /**
     * Performs a JSON [HttpMethod.Post] and maps the outcome to a [Result], attaching the given
     * `Idempotency-Key`:
     *  - 2xx + decodable body -> [Result.success]
     *  - non-2xx / decode failure -> [Result.failure] carrying a structured [ApiError]
     */
    private suspend fun <TReq : Any, TRes : Any> performPost(
        path: String,
        endpointName: String,
        body: TReq,
        requestType: TypeInfo,
        responseSerializer: DeserializationStrategy<TRes>,
        idempotencyKey: String,
        operation: String,
    ): Result<TRes> {
        // Holds the HTTP status once a response arrives. It starts at 0 and is read only after
        // being set from the response.
        var status = 0
        return try {
            // Resolving inside the try means a configuration exception is reported as
            // network_error rather than thrown.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, endpointName)
            val response = seldaroClient
                .post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
                    // Passing TypeInfo tells the client's serialization which type the body is.
                    // The generic function cannot supply this itself because TReq is erased at
                    // runtime.
                    setBody(body, requestType)
                }
            status = response.status.value
            // Reads through the capped helper. A read failure returns immediately from performPost
            // through the inline getOrElse.
            val raw = readCappedResponseBody(response, TAG, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                // Non-2xx responses become the ApiError that apiErrorForErrorBody derives from the
                // status and the error text.
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }
            try {
                // The caller-supplied DeserializationStrategy decodes the text, so performPost
                // needs no reified response type. For retrieveAsync this is
                // FetchEmployeeResponse.serializer().
                val decoded = decoder.decodeFromString(responseSerializer, raw)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Propagate structured-concurrency cancellation; never swallow it.
            throw e
        } catch (e: ResponseException) {
            // A ResponseException is mapped by the shared helper, using the operation name given
            // by the caller.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            // Connectivity / I/O failure.
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            // A connectivity or I/O failure becomes ApiError.Network with code network_error and
            // the exception as its cause.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (t: Throwable) {
            // Everything not caught above, Error subclasses included, is also reported as
            // network_error.
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

    // Posts the employee retrieval request for the current user, reads the reply
    // and maps every failure to a Result.
    override suspend fun retrieveForUserAsync(request: FetchEmployeeRequest): Result<FetchEmployeeResponse> {
        // Uses the same mapping as findUserAsync for the RETRIEVE_FOR_USER endpoint. It is the
        // Result-returning counterpart of the callback retrieve(FetchEmployeeRequest), but here a
        // JSON null body is a decode_error instead of a null result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmployeeNetwork"
        val method = "retrieveForUser"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "RETRIEVE_FOR_USER")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // The capped read happens before the status check, and a failure there exits the
            // method through the inline getOrElse.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // A 2xx with empty or whitespace text fails as empty_response carrying the actual
            // status code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", code)
                )
            }
            try {
                // A reified non-null type is used, so the decoder must produce a
                // FetchEmployeeResponse or throw into the decode_error branch.
                val decoded = decoder.decodeFromString<FetchEmployeeResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce // cancellation must propagate, never become a "decode failed" Result
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)
                )
            }
        } catch (ce: CancellationException) {
            throw ce // structured concurrency
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Timeout keeps its own ApiError type so callers can tell it apart from other network
            // failures.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Suspending call that deletes an employee and maps every failure to a [Result]. */
    suspend fun deleteEmployeeAsync(request: IdRequest): Result<DeleteEmployeeResponse> {
        // The key is created once, before the try, so the single request of this call carries it.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmployeeNetwork"
        val funcName = "deleteEmployee"

        try {
            // The server expects a POST on the DELETE endpoint, with the id in the body.
            val httpResponse = seldaroClient.post(
                urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "DELETE")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status is taken before reading the body so the empty_response and decode_error
            // failures can report it.
            val statusCode = httpResponse.status.value
            // The capped read returns a Result. Its failure is returned as this method's failure
            // through the inline getOrElse.
            val body = readCappedResponseBody(httpResponse, tag, funcName)
                .getOrElse { return Result.failure(it) }

            // The error body is passed along with the status so apiErrorForErrorBody can build a
            // structured error from it.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$funcName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$funcName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }

            // The inner try/catch is returned directly, so its value is the method's result on the
            // 2xx path.
            return try {
                val result: DeleteEmployeeResponse = decoder.decodeFromString(DeleteEmployeeResponse.serializer(), body)
                SeldaroLogger.d(tag, "$funcName: success")
                Result.success(result)
            } catch (t: Exception) {
                // Exception is caught first and cancellation is then checked and rethrown by type,
                // so it leaves the method instead of becoming a decode_error.
                if (t is CancellationException) throw t
                SeldaroLogger.e(tag, "$funcName: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        httpCode = statusCode
                    )
                )
            }
        } catch (throwable: Throwable) {
            // A single Throwable clause dispatches with when, and the first matching branch wins.
            // The order is cancellation rethrown, ResponseException, timeout, general I/O, then
            // everything else, which is the same order as the separate catch clauses in the
            // sibling methods.
            return when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> Result.failure(apiErrorForResponseException(throwable, tag, funcName))
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(tag, "$funcName timed out: ${throwable.message}", throwable)
                    Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
                }
                is IOException -> {
                    SeldaroLogger.e(tag, "$funcName I/O error: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = throwable.message ?: "Network I/O error",
                            cause = throwable
                        )
                    )
                }
                else -> {
                    SeldaroLogger.e(tag, "$funcName failed: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = throwable.message ?: "Network request failed",
                            cause = throwable
                        )
                    )
                }
            }
        }
    }
    /**
     * TAG is used by updateEmployee, createEmployeeAsync, updateEmployeeAsync and performPost. The
     * other constants feed updateEmployeeAsync, retrieveAsync and performPost. shared() resolves
     * EmployeeNetwork from Koin's root scope, so a definition for it must be registered there
     * before the first call, or Koin's get fails.
     */
    companion object {
        private const val TAG = "EmployeeNetwork"
        private const val ENDPOINT_UPDATE = "UPDATE_EMPLOYEE"
        /**
         * Used only by performPost; the other methods write the same header name as a literal.
         */
        private const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
        private const val EMPLOYEE_PATH = "/api/workforce/employee/"
        private const val ENDPOINT_RETRIEVE = "RETRIEVE_EMPLOYEE"
        /**
         * Operation name that performPost uses in its log messages and passes to
         * readCappedResponseBody and the error mapper.
         */
        private const val OP_RETRIEVE = "retrieve"

        // Resolve from the root Koin scope explicitly.
        fun shared(): EmployeeNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get<EmployeeNetwork>()
    }
}
