/*
 * Serializable pair of a phone dialling code and a country code.
 */
package com.seldaro.core.country

import kotlinx.serialization.Serializable

@Serializable
data class CountryCode(
    val countryPhoneCode: String = "",
    val countryCode: String = "",
)
