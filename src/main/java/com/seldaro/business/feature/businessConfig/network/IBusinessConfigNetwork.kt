/*
 * Declares the business-config calls: create, update and retrieve of configs, all currencies, and
 * a business's products. Each hands a nullable answer to onResult instead of returning it; the
 * product closure shows null standing for a failed call.
 */
package com.seldaro.business.feature.businessConfig.network

import com.seldaro.core.feature.businessConfig.network.CreateBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.CreateBusinessConfigResponse
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigResponse
import com.seldaro.core.feature.businessConfig.network.UpdateBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.UpdateBusinessConfigResponse
import com.seldaro.core.feature.currency.network.FetchAllCurrencyRequest
import com.seldaro.core.feature.currency.network.FetchAllCurrencyResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse

interface IBusinessConfigNetwork {
    suspend fun createBusinessConfig(request: CreateBusinessConfigRequest, onResult: (CreateBusinessConfigResponse?) -> Unit)
    suspend fun updateBusinessConfig(request: UpdateBusinessConfigRequest, onResult: (UpdateBusinessConfigResponse?) -> Unit)
    /**
     * BusinessConfigHandler reads the callback's payload only after this call returns, so a later
     * callback is lost to it.
     */
    suspend fun retrieveBusinessConfig(request: FetchBusinessConfigRequest, onResult: (FetchBusinessConfigResponse?) -> Unit)
    suspend fun retrieveAllCurrency(request: FetchAllCurrencyRequest, onResult: (FetchAllCurrencyResponse?) -> Unit)
    /**
     * The only member that is not suspend.
     */
    fun retrieveAllProduct(request: RetrieveProductRequest, onResult: (RetrieveProductResponse?) -> Unit)
}
