/*
 * Builds the counts from a string-to-Double map, one key per property.
 */
package com.seldaro.business.feature.attendance.viewModel

/** Attendance counts of a date range. */
data class TypedAttendanceStats(
    val present: Int,
    val absent: Int,
    val late: Int,
    val halfDay: Int,
    val onLeave: Int,
    val total: Int
) {
    companion object {
        /**
         * A missing key counts as 0 and toInt truncates, e.g. present 3.0 and late 1.9 give 3 and
         * 1, the rest 0.
         */
        fun fromMap(map: Map<String, Double>): TypedAttendanceStats = TypedAttendanceStats(
            present = (map["present"] ?: 0.0).toInt(),
            absent = (map["absent"] ?: 0.0).toInt(),
            late = (map["late"] ?: 0.0).toInt(),
            halfDay = (map["halfDay"] ?: 0.0).toInt(),
            onLeave = (map["onLeave"] ?: 0.0).toInt(),
            total = (map["total"] ?: 0.0).toInt(),
        )
    }
}
