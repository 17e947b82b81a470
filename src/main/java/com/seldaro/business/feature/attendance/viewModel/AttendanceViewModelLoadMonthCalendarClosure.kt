package com.seldaro.business.feature.attendance.viewModel

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.coroutines.CoroutineScope

/**
 * Replaces the cached attendance list with [list] and emits the month
 * calendar built from it.
 */
internal class AttendanceViewModelLoadMonthCalendarClosure(
    private val viewModel: AttendanceViewModel,
    private val list: List<Attendance>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The cache is replaced outright, not merged, so rows absent from list are dropped.
        viewModel._allAttendance.emit(list)
        viewModel._monthCalendar.emit(AttendanceViewModel.buildMonthCalendar(list))
    }
}
