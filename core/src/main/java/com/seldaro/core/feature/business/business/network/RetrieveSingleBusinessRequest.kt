/*
 * Identifies one business by id and by its Long business number.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSingleBusinessRequest(
    val id: String = "",
    val businessNumber: Long = 0,
)
