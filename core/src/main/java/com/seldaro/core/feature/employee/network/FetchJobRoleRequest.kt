/*
 * Body selecting job roles by store.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchJobRoleRequest(
    val store: String = "",
)
