/*
 * Lets callers change the selected currency, the selected config and the config under edit without
 * access to the repository's flows.
 */
package com.seldaro.business.feature.businessConfig.repository

import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import com.seldaro.core.feature.currency.model.Currency

interface IBusinessConfigRepository {
    suspend fun updateCurrency(value: Currency?)
    fun selectBusinessConfig(config: BusinessConfig)
    fun setEditBusinessConfig(config: BusinessConfig?)
}
