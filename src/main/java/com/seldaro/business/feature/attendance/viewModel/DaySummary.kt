package com.seldaro.business.feature.attendance.viewModel

/** Compact per-day roll-up of attendance counts. */
data class DaySummary(
    val date: String,
    val present: Int,
    val absent: Int,
    val late: Int,
    val halfDay: Int,
    val onLeave: Int,
    val total: Int
)
