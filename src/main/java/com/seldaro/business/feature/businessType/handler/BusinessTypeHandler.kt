/*
 * Supplies the business type repository to callers. shared() fetches the handler instance from
 * Koin's root scope, and the repository property is resolved from that same scope when the handler
 * is constructed.
 */
package com.seldaro.business.feature.businessType.handler

import com.seldaro.business.feature.businessType.repository.IBusinessTypeRepository
import org.koin.mp.KoinPlatform

class BusinessTypeHandler: IBusinessTypeHandler {

    /// region Initializers

    companion object {
        fun shared(): BusinessTypeHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<BusinessTypeHandler>()
        }
    }

    /// endregion Initializers

    /// region Properties

    override val repository: IBusinessTypeRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<IBusinessTypeRepository>()

    /// endregion Properties
}
