package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.FindUserResponse
import com.seldaro.core.log.SeldaroLogger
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
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    // Posts a find-user request and maps every outcome (HTTP error, blank or
    // undecodable body, timeout, I/O or other failure) into a Result.
    override suspend fun findUserAsync(request: FindUserRequest): Result<FindUserResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmployeeNetwork"
        val fn = "findUser"
        val json = decoder
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/workforce/employee/",
                "FIND_USER",
            )
            val client = seldaroClient
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val text =
                readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error (${statusCode})")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = statusCode),
                )
            }
            try {
                val parsed = json.decodeFromString(FindUserResponse.serializer(), text)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed"),
            )
        }
    }

}
