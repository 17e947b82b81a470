/*
 * Nearby-business search: a centre point and a radius in kilometres.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class FindNearbyBusinessRequest(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusKm: Double = 0.0,
)
