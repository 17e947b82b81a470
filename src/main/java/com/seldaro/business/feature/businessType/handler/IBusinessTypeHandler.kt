package com.seldaro.business.feature.businessType.handler

import com.seldaro.business.feature.businessType.repository.IBusinessTypeRepository

/**
 * Handler interface for BusinessType domain operations.
 */
interface IBusinessTypeHandler {
    // Properties
    val repository: IBusinessTypeRepository
}
