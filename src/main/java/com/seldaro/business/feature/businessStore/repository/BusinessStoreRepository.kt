/*
 * Holds the user's available business stores, the selected store and a loading flag as state flows
 * that callers read, while code in the same module pushes new values through the suspending emit
 * functions. When the repository is constructed, the selected store is restored from a scoped
 * saved JSON entry. clear resets all three flows to their starting values.
 */
package com.seldaro.business.feature.businessStore.repository

import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CancellationException

class BusinessStoreRepository: IBusinessStoreRepository {

    /// region Properties

    private val json = AppJson.json

    private val _storesState = MutableStateFlow<List<BusinessStore>>(emptyList())
    override val stores: StateFlow<List<BusinessStore>> get() = _storesState
    internal suspend fun emitStores(value: List<BusinessStore>) { _storesState.emit(value) }

    private val _selectedStoreState = MutableStateFlow(BusinessStore())
    override val selectedStore: StateFlow<BusinessStore> get() = _selectedStoreState
    internal suspend fun emitSelectedStore(value: BusinessStore) { _selectedStoreState.emit(value) }
    internal val currentSelectedStore: BusinessStore get() = _selectedStoreState.value

    private val _isLoadingState = MutableStateFlow(false)
    override val isLoading: StateFlow<Boolean> get() = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    /// endregion Properties

    /// region Initializers

    init {
        loadSavedStoreFromPreferences()
    }

    /// endregion Initializers

    /// region Private functions

    private fun loadSavedStoreFromPreferences() {
        try {
            val saved = UserDefaults.shared().retrieveScoped(
                key = "selected_store"
            )
            // An empty saved string means nothing was stored, so the default BusinessStore stays
            // selected.
            if (saved.isNotEmpty()) {
                val store = json.decodeFromString(BusinessStore.serializer(), saved)
                // A decoded store with an empty id is ignored, so the selected store is only
                // replaced by one that has an id.
                if (store.id.isNotEmpty()) {
                    _selectedStoreState.value = store
                    SeldaroLogger.d(
                        "BusinessStoreRepository",
                        "Loaded saved store: ${store.storeName} (${store.id})"
                    )
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown rather than logged so it keeps propagating. Any other
            // failure, such as malformed JSON, is logged and leaves the default store selected.
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessStoreRepository", "Failed to load saved store", e)
        }
    }

    /// endregion Private functions

    /// region Public functions

    /**
     * Clear all business store data
     */
    fun clear() {
        _storesState.value = emptyList()
        _selectedStoreState.value = BusinessStore()
        _isLoadingState.value = false
    }

    /// endregion Public functions
}
