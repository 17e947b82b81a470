package com.seldaro.business.feature.attendance.viewModel

/** One attendance row to mark in a bulk request. */
data class MarkRequest(
    val userId: String,
    val businessId: String,
    val storeId: String,
    val date: String,
    val status: String,
    val type: String = "REGULAR",
    val notes: String = ""
)
