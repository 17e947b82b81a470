/*
 * A job role, known by name.
 */
package com.seldaro.core.feature.employee.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class JobRole(
    val name: String = "",
) : BaseEntity()
