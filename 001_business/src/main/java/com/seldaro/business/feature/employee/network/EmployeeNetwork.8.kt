package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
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
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.Result

import kotlinx.serialization.DeserializationStrategy

/**
 * HTTP implementation of [IEmployeeNetwork].
 */
class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    override suspend fun retrieveAsync(
        request: FetchBusinessEmployeeRequest,
    ): Result<FetchEmployeeResponse> {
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
        val json = getDecoder()
        var status = 0
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, endpointName)
            val response = seldaroClient
                .post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
                    setBody(body, requestType)
                }
            status = response.status.value
            val raw = response.readCappedResponseBody(TAG, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status,
                    )
                )
            }
            try {
                val decoded = json.decodeFromString(responseSerializer, raw)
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
                        status = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Propagate structured-concurrency cancellation; never swallow it.
            throw e
        } catch (e: ResponseException) {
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
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (t: Throwable) {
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

    companion object {
        private const val TAG = "EmployeeNetwork"
        private const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
        private const val EMPLOYEE_PATH = "/api/workforce/employee/"
        private const val ENDPOINT_RETRIEVE = "RETRIEVE_EMPLOYEE"
        private const val OP_RETRIEVE = "retrieve"
    }
}
