/*
 * Serializable delete-store reply whose fields have defaults, so missing JSON keys still decode.
 */
package com.seldaro.business.feature.businessStore.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteStoreResponse(val status: String = "", val message: String? = null)
