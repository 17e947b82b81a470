/*
 * Sends POST requests to the workforce job-role "retrieve" and "setup" endpoints and turns each
 * reply into a FetchJobRoleResponse. Each endpoint has two forms. The callback form reports every
 * failure as null passed to onResult. The Result form maps HTTP errors, blank bodies, decode
 * errors, timeouts and I/O errors to distinct ApiError values. All four forms build the URL
 * through SeldaroConfig, send JSON with a freshly generated Idempotency-Key header and decode with
 * the same decoder; instances are obtained from Koin through shared().
 */
package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.FetchJobRoleRequest
import com.seldaro.core.feature.employee.network.FetchJobRoleResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

class JobRoleNetwork : BaseNetwork() , IJobRoleNetwork {

    /**
     * Gives its outcome to onResult instead of returning it. On coroutine cancellation the
     * exception propagates and onResult is not reached.
     */
    override suspend fun retrieveJobRole(request: FetchJobRoleRequest, onResult: (FetchJobRoleResponse?) -> Unit) {
        val apiPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/job_role/", "retrieve")

        // The try is an expression: it yields the decoded response, or null from the catch branch,
        // and that value reaches onResult below.
        val result = try {
                // Generated on each invocation, so two separate calls send two different keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(apiPath) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                }

                // The body is read before the status is checked, so a blank body gives null
                // whatever the status code is.
                val responseText = response.bodyAsText()
                if (responseText.isBlank()) {
                onResult(null)
                return
                }

                // Only the body length is logged, not its content.
                SeldaroLogger.d("JobRoleNetwork", "retrieveJobRole: response received, ${responseText.length} bytes")
                
                // Non-2xx replies become null without being decoded, so a caller sees the same
                // null for HTTP errors, blank bodies and thrown errors.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("JobRoleNetwork", "retrieveJobRole: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                
                // The nullable type argument lets a literal JSON null body decode to null instead
                // of throwing.
                decoder.decodeFromString<FetchJobRoleResponse?>(responseText)
        } catch (t: Throwable) {
            // Cancellation is rethrown so the surrounding coroutine scope still cancels. Every
            // other throwable, decode failures included, is logged and becomes null.
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("JobRoleNetwork", "retrieveJobRole failed: ${t.message}", t)
            null
        }
        onResult(result)
    }
    
    /**
     * Follows the same steps as retrieveJobRole, but the request has no body.
     */
    override suspend fun setup(onResult: (FetchJobRoleResponse?) -> Unit) {
        val apiPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/job_role/", "setup")

        val result = try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(apiPath) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                }

                val responseText = response.bodyAsText()
                if (responseText.isBlank()) {
                onResult(null)
                return
                }

                SeldaroLogger.d("JobRoleNetwork", "setup: response received, ${responseText.length} bytes")
                
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("JobRoleNetwork", "setup: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                
                decoder.decodeFromString<FetchJobRoleResponse?>(responseText)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("JobRoleNetwork", "setup failed: ${t.message}", t)
            null
        }
        onResult(result)
    }

    /**
     * Reports the outcome as a Result instead of through a callback. A success always holds a
     * non-null decoded response, and each failure carries an ApiError.
     */
    suspend fun retrieveJobRoleAsync(request: FetchJobRoleRequest): Result<FetchJobRoleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "JobRoleNetwork"
        val method = "retrieveJobRole"
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/job_role/", "retrieve")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Kept so the error branches can attach the status code to the ApiError they build.
            val httpCode = response.status.value
            // If reading the body fails, getOrElse returns that failure from the whole function,
            // and the status and blank checks are skipped.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so a 404 with an empty body goes to
            // apiErrorForErrorBody(404, "") rather than to empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // The type argument is non-null here, so a literal JSON null body fails to
                    // decode and becomes decode_error.
                    val decoded = decoder.decodeFromString<FetchJobRoleResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This branch does no logging of its own. The status mapping and any logging are left
            // to apiErrorForResponseException, which receives the tag and method name.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Goes through the same status, blank-body, decode and exception mapping as
     * retrieveJobRoleAsync, but posts no request body.
     */
    suspend fun setupAsync(): Result<FetchJobRoleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "JobRoleNetwork"
        val method = "setup"
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/job_role/", "setup")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
            }
            val httpCode = response.status.value
            // As in retrieveJobRoleAsync, a failed body read returns straight away with that
            // failure.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // The status is checked before blankness here too, so error replies with empty bodies
            // still reach apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // A literal JSON null body fails this non-null decode and becomes
                    // decode_error.
                    val decoded = decoder.decodeFromString<FetchJobRoleResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The response exception is handed to apiErrorForResponseException without being
            // logged here.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        /**
         * Returns the JobRoleNetwork that Koin resolves. Whether callers share one instance
         * depends on how it is registered with Koin.
         */
        fun shared(): JobRoleNetwork = SeldaroKoin.get<JobRoleNetwork>()
    }
}
