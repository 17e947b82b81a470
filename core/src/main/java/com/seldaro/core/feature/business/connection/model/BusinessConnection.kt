/*
 * A link from one business to another, with its status held as a plain string.
 */
package com.seldaro.core.feature.business.connection.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class BusinessConnection(
    val fromBusinessId: String = "",
    val toBusinessId: String = "",
    val status: String = "",
) : BaseEntity()
