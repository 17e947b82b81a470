/*
 * Envelope for one business; payload is null when the server sends none.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSingleBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: Business? = null,
)
