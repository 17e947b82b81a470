package com.seldaro.business.feature.attendance.viewModel

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.coroutines.CoroutineScope

/**
 * Merges the given rows into the cached attendance list, replacing rows that
 * share a non-blank id and appending the rest, then rebuilds the month calendar
 * from the merged list.
 */
internal class AttendanceViewModelBulkMarkClosure(
    private val viewModel: AttendanceViewModel,
    private val list: List<Attendance>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val merged = viewModel._allAttendance.value.toMutableList()
        for (row in list) {
            // Blank ids never match, so such rows are always appended; a repeated id within the
            // list replaces the row added earlier, so the last one wins.
            val idx = merged.indexOfFirst { it.id == row.id && row.id.isNotBlank() }
            if (idx >= 0) merged[idx] = row
            else          merged.add(row)
        }
        viewModel._allAttendance.emit(merged)
        viewModel._monthCalendar.emit(AttendanceViewModel.buildMonthCalendar(merged))
    }
}
