/*
 * A product, known by name, that belongs to one business.
 */
package com.seldaro.core.feature.product.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val businessId: String = "",
    val name: String = "",
) : BaseEntity()
