/*
 * A store that belongs to a business, with its business id and name.
 */
package com.seldaro.core.feature.business.store.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class BusinessStore(
    val businessId: String = "",
    val storeName: String = "",
) : BaseEntity()
