package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.CreateEmployeeResponse
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.FindUserResponse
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
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

// Suspending network calls that find a user and create an employee, posting
// each request as JSON and decoding the reply.
class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    override suspend fun findUser(request: FindUserRequest, onResult: (FindUserResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "FIND_USER")
        try {
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val json: String = response.bodyAsText()
            if (json.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "findUser: response received, ${json.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "findUser: HTTP ${response.status.value}")
                onResult(null); return
            }
            onResult(decoder.decodeFromString(FindUserResponse.serializer().nullable, json))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "findUser failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun createEmployee(request: CreateEmployeeRequest, onResult: (CreateEmployeeResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "CREATE_EMPLOYEE")
        try {
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val json: String = response.bodyAsText()
            if (json.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "createEmployee: response received, ${json.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "createEmployee: HTTP ${response.status.value}")
                onResult(null); return
            }
            onResult(decoder.decodeFromString(CreateEmployeeResponse.serializer().nullable, json))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "createEmployee failed: ${e.message}", e)
            onResult(null)
        }
    }

}
