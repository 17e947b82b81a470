/*
 * Body to create a named store under a business.
 */
package com.seldaro.core.feature.business.store.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateBusinessStoreRequest(
    val businessId: String = "",
    val storeName: String = "",
)
