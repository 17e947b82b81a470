/*
 * Sends attendance requests to the workforce attendance API and hands each decoded payload to a
 * callback. Each public method launches a coroutine on this class's scope and posts through the
 * post helper with a label and an endpoint key. It then unwraps the Result: list calls give an
 * empty list and single-record calls give null when the call fails or the payload is absent. Calls
 * don't wait for each other, so callbacks can arrive in any order, on a Default dispatcher thread
 * rather than the caller's.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.attendance.model.Attendance
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Attendance calls. Each method runs on [scope] and reports through its callback;
 * any failure gives an empty list or null.
 */
class AttendanceNetwork : BaseNetwork() {

    companion object {
        private const val TAG = "AttendanceNetwork"
        private const val PATH = "/api/workforce/attendance/"

        private val instance by lazy { AttendanceNetwork() }
        fun shared(): AttendanceNetwork = instance
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. An exception that escapes,
     * including one thrown by a callback, goes to the SeldaroScope handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    fun retrieve(request: RetrieveAttendanceRequest, onResult: (List<Attendance>) -> Unit) {
        scope.launch {
            // The key picks the endpoint: joined with PATH, it gives the configured base URL
            // followed by /api/workforce/attendance/RETRIEVE_ATTENDANCE.
            val result = post<RetrieveAttendanceRequest, AttendanceListResponse>("retrieve", "RETRIEVE_ATTENDANCE", request)
            onResult(result.getOrNull()?.payload.orEmpty())
        }
    }

    /**
     * A null map means either a failed call or an absent payload; the callback cannot tell which.
     */
    fun stats(request: AttendanceStatsRequest, onResult: (Map<String, Double>?) -> Unit) {
        scope.launch {
            val result = post<AttendanceStatsRequest, AttendanceStatsResponse>("stats", "ATTENDANCE_STATS", request)
            onResult(result.getOrNull()?.payload)
        }
    }

    fun create(request: CreateAttendanceRequest, onResult: (Attendance?) -> Unit) {
        scope.launch {
            val result = post<CreateAttendanceRequest, AttendanceResponse>("create", "CREATE_ATTENDANCE", request)
            onResult(result.getOrNull()?.payload)
        }
    }

    fun bulkMark(request: BulkMarkAttendanceRequest, onResult: (List<Attendance>) -> Unit) {
        scope.launch {
            val result = post<BulkMarkAttendanceRequest, AttendanceListResponse>("bulkMark", "BULK_MARK_ATTENDANCE", request)
            onResult(result.getOrNull()?.payload.orEmpty())
        }
    }

    fun checkIn(request: CheckInRequest, onResult: (Attendance?) -> Unit) {
        scope.launch {
            val result = post<CheckInRequest, AttendanceResponse>("checkIn", "CHECK_IN", request)
            onResult(result.getOrNull()?.payload)
        }
    }

    fun checkOut(request: CheckOutRequest, onResult: (Attendance?) -> Unit) {
        scope.launch {
            val result = post<CheckOutRequest, AttendanceResponse>("checkOut", "CHECK_OUT", request)
            onResult(result.getOrNull()?.payload)
        }
    }

    fun regularize(request: RegularizeAttendanceRequest, onResult: (Attendance?) -> Unit) {
        scope.launch {
            val result = post<RegularizeAttendanceRequest, AttendanceResponse>("regularize", "REGULARIZE_ATTENDANCE", request)
            onResult(result.getOrNull()?.payload)
        }
    }

    /** POSTs [request] as JSON to the [key] endpoint and decodes the answer as [Res]. */
    private suspend inline fun <reified Req, reified Res> post(method: String, key: String, request: Req): Result<Res> =
        safeApiCall<Res>(TAG, method, decoder) {
            // The base URL, PATH and key are joined with no separator, so PATH must begin and end
            // with a slash.
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(PATH, key)) {
                contentType(ContentType.Application.Json)
                // IdempotencyKey.fresh() is called once per request, so calling a method again
                // asks for a new key.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
        }
}
