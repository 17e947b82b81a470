/*
 * Business types envelope; the list and each entry may be null, so check both.
 */
package com.seldaro.core.feature.businessType.network

import com.seldaro.core.feature.businessType.model.BusinessType
import kotlinx.serialization.Serializable

@Serializable
data class BusinessTypeResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BusinessType?>? = null,
)
