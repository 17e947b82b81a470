/*
 * Employee search within a business and store, filtered by keyword.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchBusinessEmployeeRequest(
    val business: String = "",
    val store: String = "",
    val keyword: String = "",
)
