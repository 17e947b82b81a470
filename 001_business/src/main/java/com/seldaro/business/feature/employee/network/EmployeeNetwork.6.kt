package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.CreateEmployeeResponse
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

    private companion object {
        private const val TAG = "EmployeeNetwork"

    }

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
            val body = readCappedResponseBody(response, TAG, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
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
            return Result.failure(apiErrorForResponseException(exception, TAG, method))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${exception.message}", exception)
            return Result.failure(
                ApiError.Timeout(debugDescription = exception.message ?: "Request timed out", cause = exception),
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

}
