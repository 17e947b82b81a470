package com.seldaro.business.feature.attendance.viewModel

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.coroutines.CoroutineScope

/**
 * Writes the retrieved rows to the attendance cache, then builds and emits
 * the month calendar from them.
 */
internal class AttendanceViewModelRunRetrieveClosure(
    private val viewModel: AttendanceViewModel,
    private val list: List<Attendance>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Replaces the cache outright: rows not in list are dropped, and an empty list gives an
        // empty cache and a calendar built from it.
        viewModel._allAttendance.emit(list)
        viewModel._monthCalendar.emit(AttendanceViewModel.buildMonthCalendar(list))
    }
}
