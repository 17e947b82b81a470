/*
 * A kind of business, known by name.
 */
package com.seldaro.core.feature.businessType.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class BusinessType(
    val name: String = "",
) : BaseEntity()
