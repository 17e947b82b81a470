package com.seldaro.business.feature.attendance.handler

/**
 * Cancellation handler of the bulk-mark wait; the network call finishes on
 * its own, so there is nothing to release.
 */
internal object AttendanceHandlerBulkMarkSuspendCancelClosure : (Throwable?) -> Unit {

    /**
     * Runs through invokeOnCancellation with the cause, which is unused here.
     */
    override fun invoke(cause: Throwable?) {
    }
}
