/*
 * Declares the business-connection calls: retrieve for a business, create, and accept or reject,
 * the last two sharing one request and answer type. None is suspend; each hands a nullable answer
 * to onResult rather than returning it.
 */
package com.seldaro.business.feature.businessConnection.network

import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionResponse
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateResponse
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveResponse

interface IBusinessConnectionNetwork {
    fun retrieve(request: BusinessConnectionRetrieveRequest, onResult: (BusinessConnectionRetrieveResponse?) -> Unit)
    fun create(request: BusinessConnectionCreateRequest, onResult: (BusinessConnectionCreateResponse?) -> Unit)
    /**
     * accept and reject differ only by name; their request and response types are identical.
     */
    fun accept(request: BusinessConnectionActionRequest, onResult: (BusinessConnectionActionResponse?) -> Unit)
    fun reject(request: BusinessConnectionActionRequest, onResult: (BusinessConnectionActionResponse?) -> Unit)
}
