/*
 * Declares callback-based network calls for creating and retrieving business types.
 */
package com.seldaro.business.feature.businessType.network

import com.seldaro.core.feature.businessType.network.BusinessTypeRequest
import com.seldaro.core.feature.businessType.network.BusinessTypeResponse
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeRequest
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeResponse

interface IBusinessTypeNetwork {
    // Functions
    fun create(request: CreateBusinessTypeRequest, onResult: (CreateBusinessTypeResponse?) -> Unit)
    /**
     * Unlike the create callback, the retrieve callback receives a String alongside the possibly
     * null response.
     */
    fun retrieve(request: BusinessTypeRequest, onResult: (BusinessTypeResponse?, String) -> Unit)
}
