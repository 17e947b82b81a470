/*
 * Empty serializable body for fetching business types.
 */
package com.seldaro.core.feature.businessType.network

import kotlinx.serialization.Serializable

@Serializable
class BusinessTypeRequest
