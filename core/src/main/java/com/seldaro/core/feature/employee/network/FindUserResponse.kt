/*
 * Envelope for a found user; payload is null when none is returned.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

@Serializable
data class FindUserResponse(
    val status: String = "",
    val message: String = "",
    val payload: SeldaroUser? = null,
)
