/*
 * Network contract for business records, offered in two styles: callback methods hand back a
 * nullable response, and suspend Async methods return a Result. Creation and onboarding share one
 * request type but yield different responses.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.CreateBusinessResponse
import com.seldaro.core.feature.business.business.network.FindBusinessRequest
import com.seldaro.core.feature.business.business.network.FindBusinessResponse
import com.seldaro.core.feature.business.business.network.FindNearbyBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveBusinessResponse
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessResponse
import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessResponse

interface IBusinessNetwork {
    /**
     * Callers must handle a null response in the callback.
     */
    fun retrieve(request: RetrieveBusinessRequest, onResult: (RetrieveBusinessResponse?) -> Unit)
    fun retrieveSingleBusiness(
        request: RetrieveSingleBusinessRequest,
        onResult: (RetrieveSingleBusinessResponse?) -> Unit
    )

    fun create(request: CreateBusinessRequest, onResult: (CreateBusinessResponse?) -> Unit)
    /**
     * Takes the same request as create, but the reply is an OnboardingResponse.
     */
    fun onboard(request: CreateBusinessRequest, onResult: (OnboardingResponse?) -> Unit)
    fun update(request: UpdateBusinessRequest, onResult: (UpdateBusinessResponse?) -> Unit)
    /**
     * This method is both suspending and callback-based, so it needs a coroutine, and the result
     * still arrives through onResult.
     */
    suspend fun findBusiness(request: FindBusinessRequest, onResult: (FindBusinessResponse?) -> Unit)
    /**
     * Takes only the record id and reports the outcome as a Boolean rather than a response body.
     */
    fun delete(id: String, onResult: (Boolean) -> Unit)
    suspend fun findNearby(request: FindNearbyBusinessRequest, onResult: (FindBusinessResponse?) -> Unit)
    /**
     * From here on, each call returns its response wrapped in Result, so failures surface as
     * Result failures instead of nulls.
     */
    suspend fun retrieveAsync(request: RetrieveBusinessRequest): Result<RetrieveBusinessResponse>
    suspend fun retrieveSingleBusinessAsync(request: RetrieveSingleBusinessRequest): Result<RetrieveSingleBusinessResponse>
    suspend fun createAsync(request: CreateBusinessRequest): Result<CreateBusinessResponse>
    suspend fun onboardAsync(request: CreateBusinessRequest): Result<OnboardingResponse>
    suspend fun updateAsync(request: UpdateBusinessRequest): Result<UpdateBusinessResponse>
    suspend fun findBusinessAsync(request: FindBusinessRequest): Result<FindBusinessResponse>
    suspend fun findNearbyAsync(request: FindNearbyBusinessRequest): Result<FindBusinessResponse>
    /**
     * The delete success flag arrives wrapped in Result, matching the Boolean callback of delete.
     */
    suspend fun deleteAsync(id: String): Result<Boolean>
}
