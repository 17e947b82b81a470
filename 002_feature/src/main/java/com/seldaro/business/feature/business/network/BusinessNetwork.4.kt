package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.CreateBusinessResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class BusinessNetwork(private val client: HttpClient) : BaseNetwork(), IBusinessNetwork {

    // Posts a create-business request and maps the outcome to a Result.
    override suspend fun createAsync(request: CreateBusinessRequest): Result<CreateBusinessResponse> {
        val tag = "BusinessNetwork"
        val funcName = "create"
        val jsonDecoder = getDecoder()
        return try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "CREATE_BUSINESS")
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(urlString)
                contentType(ContentType.Application.Json)
                // A new idempotency key is minted for every call.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }

            val statement = HttpStatement(builder, client)
            val httpResponse: HttpResponse = statement.execute()
            val httpCode = httpResponse.status.value

            val rawBodyResult = readCappedResponseBody(httpResponse, tag, funcName)
            val failure = rawBodyResult.exceptionOrNull()
            if (failure != null) return Result.failure(failure)
            val rawBody = rawBodyResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$funcName: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, rawBody))
            }

            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$funcName: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", detail = "Server returned empty response", statusCode = httpCode))
            }

            try {
                val decoded = jsonDecoder.decodeFromString(CreateBusinessResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$funcName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$funcName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", detail = "Response could not be decoded: ${e.message}", statusCode = httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, funcName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$funcName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(detail = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$funcName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", detail = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$funcName failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", detail = t.message ?: "Network request failed", cause = t))
        }
    }
}
