package com.seldaro.core.network.rest

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

/** The largest answer body that is read; a longer one is a failure, not a truncated read. */
const val MAX_RESPONSE_BODY_BYTES = 1 shl 20

/**
 * Reads the body of [response] up to [MAX_RESPONSE_BODY_BYTES]. A failed read is
 * `Result.failure(ApiError.Network)`, a body over the cap `Result.failure(ApiError.Server)`.
 */
suspend fun readCappedResponseBody(response: HttpResponse, tag: String, method: String): Result<String> {
    val httpCode = response.status.value
    return try {
        val channel = response.bodyAsChannel()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            if (read == -1) break
            out.write(buffer, 0, read)
            if (out.size() > MAX_RESPONSE_BODY_BYTES) {
                SeldaroLogger.e(tag, "$method: response body over $MAX_RESPONSE_BODY_BYTES bytes")
                return Result.failure(
                    ApiError.Server("response_too_large", "Response body exceeds $MAX_RESPONSE_BODY_BYTES bytes", httpCode)
                )
            }
        }
        Result.success(out.toString(Charsets.UTF_8))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SeldaroLogger.e(tag, "$method: failed to read response body: ${e.message}", e)
        Result.failure(ApiError.Network("read_error", e.message ?: "Failed to read response body", e))
    }
}

/** The error of a non-2xx answer: the body's JSON `code` and `message` when it has them. */
fun apiErrorForErrorBody(httpCode: Int, body: String): ApiError {
    val fields = try {
        Json.parseToJsonElement(body) as? JsonObject
    } catch (e: Exception) {
        null
    }
    val code = fields?.get("code")?.jsonPrimitive?.contentOrNull ?: "http_$httpCode"
    val message = fields?.get("message")?.jsonPrimitive?.contentOrNull
        ?: body.take(200).ifBlank { "HTTP error $httpCode" }
    return ApiError.Server(code, message, httpCode)
}

/** The error of a [ResponseException] that the client threw for a non-2xx answer. */
fun apiErrorForResponseException(e: ResponseException, tag: String, method: String): ApiError {
    val httpCode = e.response.status.value
    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode): ${e.message}", e)
    return ApiError.Server("http_$httpCode", e.message ?: "HTTP error $httpCode", httpCode)
}
