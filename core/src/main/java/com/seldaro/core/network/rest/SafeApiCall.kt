/*
 * Wraps one HTTP request so that callers receive a Result instead of exceptions. The body is read
 * once through readCappedResponseBody before the status is checked, so an error body can feed
 * apiErrorForErrorBody with its code and message. Decoding uses the caller's Json and the reified
 * T, which is why the function is inline. Exceptions are mapped to ApiError kinds by their type.
 * Cancellation is rethrown at both levels so that coroutine cancellation still propagates.
 */
package com.seldaro.core.network.rest

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Runs the request of [block] and decodes a 2xx body as [T]. Every outcome but cancellation is a Result:
 * a failed or too long read, a non-2xx answer, an empty body (`empty_response`), an undecodable body
 * (`decode_error`), a timeout, an I/O failure and any other failure each give `Result.failure(ApiError)`.
 */
suspend inline fun <reified T> safeApiCall(
    tag: String,
    method: String,
    json: Json,
    block: suspend () -> HttpResponse
): Result<T> {
    return try {
        val response = block()
        val httpCode = response.status.value
        // getOrElse is inline, so this return leaves safeApiCall itself, and a failed read skips
        // the status check.
        val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
        // A client that does not validate status codes returns non-2xx answers normally. For
        // example, a 404 with body {"code":"not_found","message":"No such item"} becomes
        // Server("not_found", "No such item", 404).
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
            return Result.failure(apiErrorForErrorBody(httpCode, body))
        }
        // Blank is checked before decoding, so a whitespace-only 2xx body gets its own code
        // instead of decode_error.
        if (body.isBlank()) {
            SeldaroLogger.e(tag, "$method: blank response body")
            return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
        }
        val decoded: T = try {
            json.decodeFromString(body)
        } catch (e: CancellationException) {
            // Must stay ahead of the general catch, or a cancelled coroutine would be reported as
            // a decode failure.
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
            return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
        }
        SeldaroLogger.d(tag, "$method: success")
        Result.success(decoded)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        // Only block() can throw this here, because the body read and the decoding catch their own
        // exceptions. The body is not read, so the code is always http_ plus the status, e.g.
        // http_503.
        Result.failure(apiErrorForResponseException(e, tag, method))
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
        // Timeouts get their own ApiError kind, separate from network_error.
        Result.failure(ApiError.Timeout(e.message ?: "Request timed out", e))
    } catch (e: IOException) {
        SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (t: Throwable) {
        SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
        Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
    }
}
