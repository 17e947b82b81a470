/*
 * Envelope for currencies; a missing payload decodes as an empty list.
 */
package com.seldaro.core.feature.currency.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

@Serializable
data class FetchAllCurrencyResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Currency> = emptyList(),
)
