package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class EmployeeNetwork() : BaseNetwork(), IEmployeeNetwork {

    companion object {
        private const val TAG = "EmployeeNetwork"
    }

    override suspend fun updateEmployee(request: UpdateEmployeeRequest, onResult: (UpdateEmployeeResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/workforce/employee/", "UPDATE_EMPLOYEE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isNotBlank()) {
                SeldaroLogger.d(TAG, "updateEmployee: response received, ${raw.length} bytes")
                if (response.status.isSuccess()) {
                    onResult(getDecoder().decodeFromString(kotlinx.serialization.serializer<UpdateEmployeeResponse?>(), raw))
                } else {
                    SeldaroLogger.e(TAG, "updateEmployee: HTTP ${response.status.value}")
                    onResult(null)
                }
            } else {
                onResult(null)
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "updateEmployee failed: ${t.message}", t)
            onResult(null)
        }
    }

}
