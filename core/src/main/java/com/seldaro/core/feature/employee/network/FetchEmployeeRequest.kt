/*
 * Employee search by user id and keyword.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchEmployeeRequest(
    val user: String = "",
    val keyword: String = "",
)
