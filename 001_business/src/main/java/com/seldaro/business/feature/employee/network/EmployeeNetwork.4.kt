package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.employee.network.DeleteEmployeeResponse
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    override suspend fun retrieve(
        request: FetchEmployeeRequest,
        onResult: (FetchEmployeeResponse?) -> Unit
    ) {
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "RETRIEVE_FOR_USER")
        try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.request {
                this.url(endpoint)
                this.method = HttpMethod.Post
                this.contentType(ContentType.Application.Json)
                this.header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText: String = httpResponse.bodyAsText()
            if (bodyText.isNullOrBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "retrieve(user): response received, ${bodyText.length} bytes")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "retrieve: HTTP ${httpResponse.status.value}" )
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<FetchEmployeeResponse?>(bodyText))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Decode/transport errors surface as a null result.
            SeldaroLogger.e("EmployeeNetwork", "retrieve(user) failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun deleteEmployee(request: IdRequest, onResult: (DeleteEmployeeResponse?) -> Unit) {
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "DELETE")
        try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.request {
                this.url(endpoint)
                this.method = HttpMethod.Post
                this.contentType(ContentType.Application.Json)
                this.header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText: String = httpResponse.bodyAsText()
            if (bodyText.isNullOrBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "deleteEmployee: response received, ${bodyText.length} bytes")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "deleteEmployee: HTTP ${httpResponse.status.value}" )
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<DeleteEmployeeResponse?>(bodyText))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Decode/transport errors surface as a null result.
            SeldaroLogger.e("EmployeeNetwork", "deleteEmployee failed: ${t.message}", t)
            onResult(null)
        }
    }
}
