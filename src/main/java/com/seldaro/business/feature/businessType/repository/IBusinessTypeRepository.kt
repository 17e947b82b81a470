/*
 * Declares read-only state flows for the business type list and an optional single business type.
 */
package com.seldaro.business.feature.businessType.repository

import com.seldaro.core.feature.businessType.model.BusinessType
import kotlinx.coroutines.flow.StateFlow

interface IBusinessTypeRepository {
    val allBusinessTypes: StateFlow<List<BusinessType>>
    val businessType: StateFlow<BusinessType?>
}
