package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.FindBusinessResponse
import com.seldaro.core.feature.business.business.network.FindNearbyBusinessRequest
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.Result

// Business REST calls. findNearbyAsync posts the request, reads and decodes the
// response body, and maps each failure to a Result.
class BusinessNetwork(
    // 30 s per request.
    private val client: HttpClient = SeldaroHttpClient.shared(timeoutMillis = 30_000L),
) : BaseNetwork(client), IBusinessNetwork {

    /**
     * POST /api/store/NEARBY_BUSINESS  <br/>
     */
    override suspend fun findNearbyAsync(request: FindNearbyBusinessRequest): Result<FindBusinessResponse> {
        val tag = "BusinessNetwork"
        val method = "findNearby"
        val json = getDecoder()
        return try {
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
                            val decoded = json.decodeFromString(FindBusinessResponse.serializer(), bodyText)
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
}
