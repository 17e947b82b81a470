/*
 * Declares the remote customer operations: lookup by mobile, create, update, single retrieval and
 * paginated fetch. Each call suspends and delivers its outcome through the onResult callback
 * rather than as a return value. The response passed to onResult is nullable, so callers must
 * handle a missing response.
 */
package com.seldaro.business.feature.customer.network

import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.CreateCustomerResponse
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse

interface ICustomerNetwork {
    suspend fun findCustomerByMobile(request: FindCustomerRequest, onResult: (FindCustomerResponse?) -> Unit)
    suspend fun createCustomer(request: CreateCustomerRequest, onResult: (CreateCustomerResponse?) -> Unit)
    suspend fun updateCustomer(request: UpdateCustomerRequest, onResult: (UpdateCustomerResponse?) -> Unit)
    suspend fun retrieveCustomer(request: FetchCustomerRequest, onResult: (FetchCustomerResponse?) -> Unit)
    /**
     * Shares its request and response types with retrieveCustomer.
     */
    suspend fun fetchPaginated(request: FetchCustomerRequest, onResult: (FetchCustomerResponse?) -> Unit)
}
