/*
 * Pure profile and list checks that BusinessHandler implements, none of which reads the
 * repository.
 */
package com.seldaro.business.feature.business.handler

import com.seldaro.core.feature.business.business.model.Business

interface IBusinessHandler {
    fun isProfileComplete(business: Business): Boolean
    fun filterBySearchQuery(businesses: List<Business>, query: String): List<Business>
    fun sortedByBusinessNumber(businesses: List<Business>): List<Business>
}
