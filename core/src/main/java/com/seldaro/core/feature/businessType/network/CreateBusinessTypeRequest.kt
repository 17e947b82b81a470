/*
 * Body to create a business type by name.
 */
package com.seldaro.core.feature.businessType.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateBusinessTypeRequest(
    val name: String = "",
)
