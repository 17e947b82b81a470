/*
 * Exposes a store repository that each handler takes from Koin's root scope when it is
 * constructed; shared() fetches the handler itself from that same scope.
 */
package com.seldaro.business.feature.businessStore.handler

import com.seldaro.business.feature.businessStore.repository.IBusinessStoreRepository
import org.koin.mp.KoinPlatform

internal class BusinessStoreHandler : IBusinessStoreHandler {
    override val repository: IBusinessStoreRepository

    companion object {
        fun shared(): BusinessStoreHandler {
            val koin = KoinPlatform.getKoin()
            return koin.scopeRegistry.rootScope.get<BusinessStoreHandler>()
        }
    }

    init {
        val koin = KoinPlatform.getKoin()
        // Koin must already be started and hold a repository definition here, or construction
        // throws.
        repository = koin.scopeRegistry.rootScope.get<IBusinessStoreRepository>()
    }
}
