package com.seldaro.business.feature.attendance.viewModel

import com.seldaro.core.feature.attendance.model.Attendance
import com.seldaro.core.feature.attendance.network.RegularizeAttendanceRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Sends the regularization request. On success the returned row replaces or
 * is appended to the cache; a null payload is logged and reported as an error.
 */
internal class AttendanceViewModelRegularizeClosure(
    private val viewModel: AttendanceViewModel,
    private val request: RegularizeAttendanceRequest,
    private val onResult: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.attendanceNetwork.regularize(request) { attendance: Attendance? ->
            viewModel.stopLoad()
            if (attendance != null) {
                // appendOrReplace runs before onResult(true), so the caller is told only after the
                // cache call has been made.
                viewModel.appendOrReplace(attendance)
                onResult(true)
            } else {
                val msg = "regularize: null payload"
                SeldaroLogger.e("AttendanceViewModel", msg)
                viewModel.emitError(msg)
                onResult(false)
            }
        }
    }
}
