/*
 * Holds the business-config screen state as read-only StateFlows, each backed by a private
 * MutableStateFlow. Apart from clear, the internal suspend emit functions are the only writers.
 * updateCurrency rewrites the selected config's currency fields and the banner currency together.
 * selectBusinessConfig and setEditBusinessConfig do their writes on an internal coroutine scope,
 * so callers return before the flows change.
 */
package com.seldaro.business.feature.businessConfig.repository

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BusinessConfigRepository: IBusinessConfigRepository {
    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState

    private val _lastSyncDateState = MutableStateFlow<String?>(null)
    val lastSyncDate: StateFlow<String?> = _lastSyncDateState

    private val _allBusinessConfigState = MutableStateFlow<ArrayList<BusinessConfig>>(ArrayList())
    val allBusinessConfig: StateFlow<ArrayList<BusinessConfig>> = _allBusinessConfigState

    private val _allCurrencyState = MutableStateFlow<List<Currency>>(ArrayList())
    val allCurrency: StateFlow<List<Currency>> = _allCurrencyState

    private val _selectedBannerCurrencyState = MutableStateFlow(Currency())
    val selectedBannerCurrency: StateFlow<Currency> = _selectedBannerCurrencyState

    private val _allUnFilteredBusinessConfigState = MutableStateFlow<ArrayList<BusinessConfig>>(ArrayList())
    val allUnFilteredBusinessConfig: StateFlow<ArrayList<BusinessConfig>> = _allUnFilteredBusinessConfigState

    private val _businessConfigState = MutableStateFlow(BusinessConfig())
    val businessConfig: StateFlow<BusinessConfig> = _businessConfigState

    private val _allProductsState = MutableStateFlow<List<Product>>(ArrayList())
    val allProducts: StateFlow<List<Product>> = _allProductsState

    private val _editBusinessConfigState = MutableStateFlow(BusinessConfig())
    val editBusinessConfig: StateFlow<BusinessConfig> = _editBusinessConfigState
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later select and edit
     * calls still run. Dispatchers.Default runs those writes off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("BusinessConfigRepository"))

    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    internal suspend fun emitLastSyncDate(value: String?) {
        _lastSyncDateState.emit(value)
    }

    internal suspend fun emitAllBusinessConfig(value: ArrayList<BusinessConfig>) {
        _allBusinessConfigState.emit(value)
    }

    internal suspend fun emitAllCurrency(value: List<Currency>) {
        _allCurrencyState.emit(value)
    }

    internal suspend fun emitSelectedBannerCurrency(value: Currency) {
        _selectedBannerCurrencyState.emit(value)
    }

    internal suspend fun emitAllUnFilteredBusinessConfig(value: ArrayList<BusinessConfig>) {
        _allUnFilteredBusinessConfigState.emit(value)
    }

    internal suspend fun emitBusinessConfig(value: BusinessConfig) {
        _businessConfigState.emit(value)
    }

    internal suspend fun emitAllProducts(value: List<Product>) {
        _allProductsState.emit(value)
    }

    internal suspend fun emitEditBusinessConfig(value: BusinessConfig) {
        _editBusinessConfigState.emit(value)
    }

    /**
     * A null value leaves both the config and the banner currency unchanged; businessConfig is
     * still re-emitted, which StateFlow drops as an equal value. Example: a Currency with id 3 and
     * code EUR yields a copy of the current config with currencyId 3 and currencyCode EUR, passed
     * through preserveBase along with the old config.
     */
    override suspend fun updateCurrency(value: Currency?) {
        val updatedConfig = value?.let {
            preserveBase(businessConfig.value.copy(
                currencyId = it.id,
                currencySymbol = it.currencySymbol,
                currencyCode = it.code
            ), businessConfig.value)
        } ?: businessConfig.value
        // The banner currency is emitted before businessConfig, so a collector of both can briefly
        // see the new banner with the old config.
        value?.let {
            emitSelectedBannerCurrency(it)
        }

        emitBusinessConfig(updatedConfig)
    }

    override fun selectBusinessConfig(config: BusinessConfig) {
        scope.launch {
            emitBusinessConfig(config)

            // An empty symbol skips the banner update, leaving the previous banner currency in
            // place rather than resetting it.
            if (config.currencySymbol.isNotEmpty()) {
                // Rebuilds a Currency from the config's own fields; id is set after construction.
                val currency = Currency(
                    currencySymbol = config.currencySymbol,
                    code = config.currencyCode
                ).apply { id = config.currencyId }
                emitSelectedBannerCurrency(currency)
            }
        }
    }

    override fun setEditBusinessConfig(config: BusinessConfig?) {
        scope.launch {
            // A null config is ignored, so this cannot reset the edit state; clear does that.
            config?.let {
                emitEditBusinessConfig(it)
            }
        }
    }

    /**
     * Assigns value directly, so it needs no coroutine and returns with every flow reset. A launch
     * from selectBusinessConfig that is still pending can overwrite the reset afterwards.
     */
    fun clear() {
        _searchQueryState.value = ""
        _lastSyncDateState.value = null
        _allBusinessConfigState.value = ArrayList()
        _allCurrencyState.value = ArrayList()
        _selectedBannerCurrencyState.value = Currency()
        _allUnFilteredBusinessConfigState.value = ArrayList()
        _businessConfigState.value = BusinessConfig()
        _allProductsState.value = ArrayList()
        _editBusinessConfigState.value = BusinessConfig()
    }
}
