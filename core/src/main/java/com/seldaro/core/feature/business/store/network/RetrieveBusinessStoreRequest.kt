/*
 * Body selecting the stores of one business.
 */
package com.seldaro.core.feature.business.store.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBusinessStoreRequest(
    val businessId: String = "",
)
