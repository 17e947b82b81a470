/*
 * Onboarding reply carrying the business and its store side by side; either is null when the
 * server leaves it out.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.store.model.BusinessStore
import kotlinx.serialization.Serializable

@Serializable
data class OnboardingResponse(
    val status: String = "",
    val message: String = "",
    val business: Business? = null,
    val store: BusinessStore? = null,
)
