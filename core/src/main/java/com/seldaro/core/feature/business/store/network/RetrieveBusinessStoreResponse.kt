/*
 * Envelope for a business's stores; a missing payload decodes as an empty list.
 */
package com.seldaro.core.feature.business.store.network

import com.seldaro.core.feature.business.store.model.BusinessStore
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBusinessStoreResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BusinessStore> = emptyList(),
)
