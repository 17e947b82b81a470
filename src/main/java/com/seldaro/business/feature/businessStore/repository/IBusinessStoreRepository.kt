package com.seldaro.business.feature.businessStore.repository

import com.seldaro.core.feature.business.store.model.BusinessStore
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository interface for BusinessStore domain operations.
 * Encapsulates business store data using StateFlow.
 */
interface IBusinessStoreRepository {
    // Properties
    /// Available stores for the current user
    val stores: StateFlow<List<BusinessStore>>

    /// Currently selected store (persisted in UserDefaults)
    val selectedStore: StateFlow<BusinessStore>

    /// Store loading state
    val isLoading: StateFlow<Boolean>
}
