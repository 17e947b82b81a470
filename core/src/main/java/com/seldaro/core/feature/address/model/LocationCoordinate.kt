/*
 * Serializable latitude and longitude, each defaulting to 0.0 when absent.
 */
package com.seldaro.core.feature.address.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationCoordinate(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
)
