package com.seldaro.business.feature.attendance.handler

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting bulk-mark call with the rows the server returned,
 * unless it was cancelled meanwhile.
 */
internal class AttendanceHandlerBulkMarkSuspendResumeClosure(
    private val cont: CancellableContinuation<List<Attendance>>
) : (List<Attendance>) -> Unit {

    override fun invoke(list: List<Attendance>) {
        // The check skips a cancelled waiter. It also skips a second resume, which would throw
        // IllegalStateException.
        if (cont.isActive) cont.resume(list)
    }
}
