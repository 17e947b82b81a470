/*
 * Analytics query body with no defaults, so business id, from and to must all be given.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAnalyticsRequest(
    @SerialName("businessId")
    val businessId: String,
    @SerialName("from")
    val from: String,
    @SerialName("to")
    val to: String,
)
