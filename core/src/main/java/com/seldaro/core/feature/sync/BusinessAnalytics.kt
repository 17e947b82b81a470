/*
 * A serializable type with no fields, so it encodes as an empty JSON object.
 */
package com.seldaro.core.feature.sync

import kotlinx.serialization.Serializable

@Serializable
class BusinessAnalytics
