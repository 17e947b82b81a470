package com.seldaro.business.feature.attendance.handler

/**
 * Cancellation handler of the shift retrieval wait; the network call finishes
 * on its own, so there is nothing to release.
 */
internal object AttendanceHandlerRetrieveShiftsSuspendCancelClosure : (Throwable?) -> Unit {

    /**
     * Runs through invokeOnCancellation with the cause, which is unused here.
     */
    override fun invoke(cause: Throwable?) {
    }
}
