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
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Business network calls that run on a coroutine scope and report their results through callbacks.
class BusinessNetwork(
    private val client: HttpClient = seldaroClient,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseNetwork(), IBusinessNetwork {
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher + SeldaroScope.loggingExceptionHandler("BusinessNetwork"))

    override fun retrieve(request: RetrieveBusinessRequest, onResult: (RetrieveBusinessResponse) -> Unit) {
        scope.launch(block = BusinessNetworkRetrieveClosure(onResult, this, request))
    }

    override fun retrieveSingleBusiness(
        request: RetrieveSingleBusinessRequest,
        onResult: (RetrieveSingleBusinessResponse) -> Unit
    ) {
        scope.launch(block = BusinessNetworkRetrieveSingleBusinessClosure(onResult, this, request))
    }

    override fun create(request: CreateBusinessRequest, onResult: (CreateBusinessResponse) -> Unit) {
        scope.launch(block = BusinessNetworkCreateClosure(onResult, this, request))
    }

    override fun onboard(request: CreateBusinessRequest, onResult: (OnboardingResponse) -> Unit) {
        scope.launch(block = BusinessNetworkOnboardClosure(onResult, this, request))
    }

    override fun update(request: UpdateBusinessRequest, onResult: (UpdateBusinessResponse) -> Unit) {
        scope.launch(block = BusinessNetworkUpdateClosure(onResult, this, request))
    }

    override fun delete(id: String, onResult: (Boolean) -> Unit) {
        scope.launch(block = BusinessNetworkDeleteClosure(onResult, this, id))
    }

    override suspend fun findBusiness(request: FindBusinessRequest, onResult: (FindBusinessResponse?) -> Unit) {
        onResult(findBusinessAsync(request).getOrNull())
    }

    override suspend fun findNearby(
        request: FindNearbyBusinessRequest,
        onResult: (FindBusinessResponse?) -> Unit
    ) {
        onResult(findNearbyAsync(request).getOrNull())
    }


    companion object
}
