/*
 * Body asking for a connection from one business to another.
 */
package com.seldaro.core.feature.business.connection.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessConnectionCreateRequest(
    val fromBusinessId: String = "",
    val toBusinessId: String = "",
)
