/*
 * Empty serializable body for fetching every currency.
 */
package com.seldaro.core.feature.currency.network

import kotlinx.serialization.Serializable

@Serializable
class FetchAllCurrencyRequest
