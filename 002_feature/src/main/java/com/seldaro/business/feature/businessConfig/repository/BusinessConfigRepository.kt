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

/**
 * Repository Class for managing BusinessConfig.
 * It provides a clean API for the rest of the app to access and modify BusinessConfig data.
 */
class BusinessConfigRepository : IBusinessConfigRepository {

    // ✅ Create coroutine scope inside repository
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("BusinessConfigRepository")
    )

    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> get() = _searchQueryState

    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    private val _lastSyncDateState = MutableStateFlow<String?>(null)
    val lastSyncDate: StateFlow<String?> get() = _lastSyncDateState

    internal suspend fun emitLastSyncDate(value: String?) {
        _lastSyncDateState.emit(value)
    }

    private val _allBusinessConfigState = MutableStateFlow<ArrayList<BusinessConfig>>(arrayListOf())
    val allBusinessConfig: StateFlow<ArrayList<BusinessConfig>> get() = _allBusinessConfigState

    internal suspend fun emitAllBusinessConfig(value: ArrayList<BusinessConfig>) {
        _allBusinessConfigState.emit(value)
    }

    private val _allCurrencyState = MutableStateFlow<List<Currency>>(arrayListOf())
    val allCurrency: StateFlow<List<Currency>> get() = _allCurrencyState

    internal suspend fun emitAllCurrency(value: List<Currency>) {
        _allCurrencyState.emit(value)
    }

    private val _selectedBannerCurrencyState = MutableStateFlow(Currency())
    val selectedBannerCurrency: StateFlow<Currency> get() = _selectedBannerCurrencyState

    internal suspend fun emitSelectedBannerCurrency(value: Currency) {
        _selectedBannerCurrencyState.emit(value)
    }

    private val _allUnFilteredBusinessConfigState = MutableStateFlow<ArrayList<BusinessConfig>>(arrayListOf())
    val allUnFilteredBusinessConfig: StateFlow<ArrayList<BusinessConfig>> get() = _allUnFilteredBusinessConfigState

    internal suspend fun emitAllUnFilteredBusinessConfig(value: ArrayList<BusinessConfig>) {
        _allUnFilteredBusinessConfigState.emit(value)
    }

    private val _businessConfigState = MutableStateFlow(BusinessConfig())
    val businessConfig: StateFlow<BusinessConfig> get() = _businessConfigState

    internal suspend fun emitBusinessConfig(value: BusinessConfig) {
        _businessConfigState.emit(value)
    }

    private val _allProductsState = MutableStateFlow<List<Product>>(arrayListOf())
    val allProducts: StateFlow<List<Product>> get() = _allProductsState

    internal suspend fun emitAllProducts(value: List<Product>) {
        _allProductsState.emit(value)
    }

    internal val _editBusinessConfigState = MutableStateFlow<BusinessConfig>(BusinessConfig())
    val editBusinessConfig: StateFlow<BusinessConfig> get() = _editBusinessConfigState

    internal suspend fun emitEditBusinessConfig(value: BusinessConfig) {
        _editBusinessConfigState.emit(value)
    }

    override suspend fun updateCurrency(value: Currency?) {
        val x: BusinessConfig =
            value?.let {
                businessConfig.value.copy(
                    currencyId = value.id,
                    currencySymbol = value.currencySymbol,
                    currencyCode = value.code
                ).preserveBase(businessConfig.value)
            } ?: businessConfig.value
        value?.let { emitSelectedBannerCurrency(value) }
        emitBusinessConfig(x)
    }

    override fun selectBusinessConfig(config: BusinessConfig) {
        scope.launch {
            emitBusinessConfig(config)

            if (config.currencySymbol.isNotEmpty()) {
                val currency = Currency(
                    currencySymbol = config.currencySymbol,
                    currencyCode = config.currencyCode
                )
                currency.id = config.currencyId
                emitSelectedBannerCurrency(currency)
            }
        }
    }

    override fun setEditBusinessConfig(cust: BusinessConfig?) {
        scope.launch(block = BusinessConfigRepositorySetEditBusinessConfigClosure(cust, this))
    }

    fun clear() {
        _searchQueryState.value = ""
        _lastSyncDateState.value = null
        _allBusinessConfigState.value = arrayListOf()
        _allCurrencyState.value = arrayListOf()
        _selectedBannerCurrencyState.value = Currency()
        _allUnFilteredBusinessConfigState.value = arrayListOf()
        _businessConfigState.value = BusinessConfig()
        _allProductsState.value = arrayListOf()
        _editBusinessConfigState.value = BusinessConfig()
    }

}
