/*
 * Body naming one business connection by id for an action.
 */
package com.seldaro.core.feature.business.connection.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessConnectionActionRequest(
    val connectionId: String = "",
)
