/*
 * Lets callers push the restored business and banner business without the concrete repository.
 */
package com.seldaro.business.feature.business.repository

import com.seldaro.core.feature.business.business.model.Business

interface IBusinessRepository {
    suspend fun emitMyBusiness(value: Business)
    suspend fun emitSelectedBannerBusiness(value: Business)
}
