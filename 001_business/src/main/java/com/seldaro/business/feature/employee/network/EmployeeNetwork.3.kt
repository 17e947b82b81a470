package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    /**
     * Posts the request and decodes the response body as text.
     * The callback gets null on a blank body, a non-success status or a failure.
     */
    override suspend fun retrieve(
        request: FetchBusinessEmployeeRequest,
        onResult: (FetchEmployeeResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(endPoint = "/api/workforce/employee/", appServiceKey = "RETRIEVE_EMPLOYEE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "retrieve: response received, ${text.length} bytes")
            if (!response.status.isSuccess()) { SeldaroLogger.e("EmployeeNetwork", "retrieve: HTTP ${response.status.value}"); onResult(null); return }
            val decoded = decoder.decodeFromString(FetchEmployeeResponse.serializer().nullable, text)
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("EmployeeNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }
}
