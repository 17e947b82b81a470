/*
 * Keeps the business type list and a single optional business type as state flows that module code
 * updates through the suspending emit functions.
 */
package com.seldaro.business.feature.businessType.repository

import com.seldaro.core.feature.businessType.model.BusinessType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.ArrayList

class BusinessTypeRepository: IBusinessTypeRepository {

    /// region Properties

    private val _allBusinessTypesState = MutableStateFlow<List<BusinessType>>(ArrayList())
    override val allBusinessTypes: StateFlow<List<BusinessType>> get() = _allBusinessTypesState
    internal suspend fun emitAllBusinessTypes(value: List<BusinessType>) { _allBusinessTypesState.emit(value) }

    /**
     * This starts as null, meaning no business type is set, and clear sets it back to null.
     */
    private val _businessTypeState = MutableStateFlow<BusinessType?>(null)
    override val businessType: StateFlow<BusinessType?> get() = _businessTypeState

    internal suspend fun emitBusinessType(value: BusinessType?) { _businessTypeState.emit(value) }

    /// endregion Properties

    /// region Public functions

    /**
     * Clear all business type data
     */
    fun clear() {
        // clear is not a suspend function, so it assigns value directly instead of calling the
        // suspending emit functions.
        _allBusinessTypesState.value = ArrayList()
        _businessTypeState.value = null
    }

    /// endregion Public functions
}
