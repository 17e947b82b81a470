package com.seldaro.business.feature.attendance.handler

import com.seldaro.core.feature.attendance.model.Shift
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting shift retrieval with the shifts the server returned,
 * unless it was cancelled meanwhile.
 */
internal class AttendanceHandlerRetrieveShiftsSuspendResumeClosure(
    private val cont: CancellableContinuation<List<Shift>>
) : (List<Shift>) -> Unit {

    override fun invoke(list: List<Shift>) {
        // The check skips a cancelled waiter and a second resume, which would throw
        // IllegalStateException.
        if (cont.isActive) cont.resume(list)
    }
}
