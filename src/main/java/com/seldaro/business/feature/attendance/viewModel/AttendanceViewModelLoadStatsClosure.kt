package com.seldaro.business.feature.attendance.viewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Converts the raw stats map into [TypedAttendanceStats] and emits it;
 * a missing map emits null.
 */
internal class AttendanceViewModelLoadStatsClosure(
    private val viewModel: AttendanceViewModel,
    private val map: Map<String, Double>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null map emits null rather than zeroed stats, so collectors can tell missing stats
        // from all-zero counts.
        val typed = map?.let { TypedAttendanceStats.fromMap(it) }
        viewModel._stats.emit(typed)
    }
}
