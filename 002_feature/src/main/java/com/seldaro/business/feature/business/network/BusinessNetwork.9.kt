package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdRequest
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

class BusinessNetwork(private val client: HttpClient) : IBusinessNetwork, BaseNetwork() {

    override suspend fun deleteAsync(id: String): Result<Boolean> {
        val tag = "BusinessNetwork"
        val method = "delete"
        val json = getDecoder()

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "DELETE_BUSINESS")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(IdRequest(id))
            }
            val httpCode = response.status.value
            val responseBody = response.readCappedResponseBody(tag, method).getOrElse {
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
                        val apiResponse = json.decodeFromString(DeleteBusinessResponse.serializer(), responseBody)
                        SeldaroLogger.d(tag, "$method: success")
                        return Result.success(apiResponse.status == "SUCCESS")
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
        fun shared(): BusinessNetwork {
            return SeldaroKoin.get<BusinessNetwork>()
        }
    }
}
