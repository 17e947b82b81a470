package com.seldaro.business.feature.businessStore.network

import kotlinx.serialization.Serializable

@Serializable
private data class DeleteStoreResponse(val status: String = "", val message: String? = null)
