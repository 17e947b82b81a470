/*
 * Body selecting the config of one business.
 */
package com.seldaro.core.feature.businessConfig.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchBusinessConfigRequest(
    val businessId: String = "",
)
