/*
 * Loads the configurations of the business in view and selects the one for it. fetchConfig takes
 * the id from BusinessHandler's repository, collects the list from BusinessConfigNetwork's
 * callback, then stores the list and the selection in BusinessConfigRepository, which Koin
 * supplies.
 */
package com.seldaro.business.feature.businessConfig.handler

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.businessConfig.network.BusinessConfigNetwork
import com.seldaro.business.feature.businessConfig.repository.BusinessConfigRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigRequest

class BusinessConfigHandler : IBusinessConfigHandler {

    val repository: BusinessConfigRepository = SeldaroKoin.get()

    // Retrieves the configuration of the selected banner business (else my business) and selects it.
    override suspend fun fetchConfig() {
        val businessRepository = BusinessHandler.shared().repository
        val businessId = businessRepository.selectedBannerBusiness.value.id
            .ifEmpty { businessRepository.myBusiness.value.id }
        // An empty id on both skips the request.
        if (businessId.isEmpty()) return

        var configs: List<BusinessConfig>? = null
        BusinessConfigNetwork.shared().retrieveBusinessConfig(FetchBusinessConfigRequest(businessId = businessId)) { response ->
            configs = response?.payload
        }
        // A null response or payload leaves configs null, so nothing is emitted or selected.
        val all = configs ?: return
        repository.emitAllBusinessConfig(ArrayList(all))
        // No matching businessId selects an empty BusinessConfig.
        repository.selectBusinessConfig(all.firstOrNull { it.businessId == businessId } ?: BusinessConfig())
    }

    companion object {
        fun shared(): BusinessConfigHandler = SeldaroKoin.get()
    }
}
