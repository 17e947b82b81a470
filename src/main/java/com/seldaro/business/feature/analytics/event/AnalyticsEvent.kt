/*
 * Holds the analytics endpoint path and retrieve action name as constants; the private constructor
 * means only the companion values are used.
 */
package com.seldaro.business.feature.analytics.event

internal class AnalyticsEvent private constructor() {
    companion object {
        const val API = "/api/analytics/"

        const val RETRIEVE = "retrieve"
    }
}
