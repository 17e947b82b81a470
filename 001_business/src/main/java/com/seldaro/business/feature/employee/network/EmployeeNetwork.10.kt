package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.DeleteEmployeeResponse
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
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/*  EmployeeNetwork
 *
 *  Network implementation for employee operations
 */
class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    /** Suspending call that deletes an employee and maps every failure to a [Result]. */
    suspend fun deleteEmployeeAsync(request: IdRequest): Result<DeleteEmployeeResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmployeeNetwork"
        val funcName = "deleteEmployee"
        val json = getDecoder()

        try {
            // The server expects a POST on the DELETE endpoint, with the id in the body.
            val httpResponse = seldaroClient.post(
                urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "DELETE")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = httpResponse.status.value
            val body = readCappedResponseBody(httpResponse, tag, funcName)
                .getOrElse { return Result.failure(it) }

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
                        statusCode = statusCode
                    )
                )
            }

            return try {
                val result: DeleteEmployeeResponse = json.decodeFromString(DeleteEmployeeResponse.serializer(), body)
                SeldaroLogger.d(tag, "$funcName: success")
                Result.success(result)
            } catch (t: Exception) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(tag, "$funcName: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        statusCode = statusCode
                    )
                )
            }
        } catch (throwable: Throwable) {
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
    companion object {
        // Resolve from the root Koin scope explicitly.
        fun shared(): EmployeeNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get<EmployeeNetwork>()
    }
}
