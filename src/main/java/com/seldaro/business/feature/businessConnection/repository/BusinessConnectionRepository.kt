package com.seldaro.business.feature.businessConnection.repository

/**
 * Has no fields, so clear() has nothing to reset.
 */
class BusinessConnectionRepository : IBusinessConnectionRepository {

    /**
     * Clear all business connection data
     */
    fun clear() {
    }
}
