/*
 * Envelope for business connections; a missing payload decodes as an empty list, not null.
 */
package com.seldaro.core.feature.business.connection.network

import com.seldaro.core.feature.business.connection.model.BusinessConnection
import kotlinx.serialization.Serializable

@Serializable
data class BusinessConnectionRetrieveResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BusinessConnection> = emptyList(),
)
