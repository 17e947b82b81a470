package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveBusinessResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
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

class BusinessNetwork(
    override val client: HttpClient,
) : BaseNetwork(), IBusinessNetwork {

    // retrieveAsync(request) — POST to the RETRIEVE_BUSINESS endpoint. 2xx must
    // decode to RetrieveBusinessResponse ⇒ Result.success; any non-2xx, decode
    // failure or transport error ⇒ Result.failure(ApiError). Every outcome
    // except cancellation returns a Result.
    override suspend fun retrieveAsync(request: RetrieveBusinessRequest): Result<RetrieveBusinessResponse> {
        val tag = "BusinessNetwork"
        val method = "retrieve"
        val json = decoder

        return try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "RETRIEVE_BUSINESS")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val httpCode = response.status.value
            // Capped read — see readCappedResponseBody. A failed read is
            // returned as is, before any decode.
            val body = readCappedResponseBody(response, tag, method)
                .getOrElse { return Result.failure(it) }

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

            val decoded: RetrieveBusinessResponse = try {
                json.decodeFromString(body)
            } catch (e: CancellationException) {
                throw e   // always rethrow cancellation — structured concurrency
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
            SeldaroLogger.d(tag, "$method: success")
            Result.success(decoded)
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
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }
}
