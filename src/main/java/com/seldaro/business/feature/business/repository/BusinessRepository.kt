package com.seldaro.business.feature.business.repository

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.sync.BusinessAnalytics
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * BusinessRepository
 *
 * Holds business-related state as StateFlows and restores the saved
 * business and banner business from preferences on creation.
 */
class BusinessRepository : IBusinessRepository {

    private val json: Json = AppJson.json

    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> get() = _searchQueryState
    internal suspend fun emitSearchQuery(value: String) { _searchQueryState.emit(value) }

    private val _analyticsLiveData = MutableStateFlow(ArrayList<BusinessAnalytics>())
    val analytics: StateFlow<ArrayList<BusinessAnalytics>> get() = _analyticsLiveData
    internal suspend fun emitAnalytics(value: ArrayList<BusinessAnalytics>) { _analyticsLiveData.emit(value) }

    private val _createBusinessState = MutableStateFlow(Business())
    val createBusiness: StateFlow<Business> get() = _createBusinessState
    internal suspend fun emitCreateBusiness(value: Business) { _createBusinessState.emit(value) }
    internal fun setCreateBusiness(value: Business) { _createBusinessState.value = value }

    private val _addBusinessConnectionSearchResultState = MutableStateFlow<List<Business>>(ArrayList<Business>())
    val addBusinessConnectionSearchResult: StateFlow<List<Business>> get() = _addBusinessConnectionSearchResultState
    internal suspend fun emitAddBusinessConnectionSearchResult(value: List<Business>) { _addBusinessConnectionSearchResultState.emit(value) }

    private val _allMyBusinessLiveData = MutableStateFlow<List<Business>>(ArrayList<Business>())
    private val _myBusinessLiveData = MutableStateFlow(Business().apply { this.id = "" })
    private val _selectedBannerBannerState = MutableStateFlow(Business())
    private val _allBusinessLiveData = MutableStateFlow<List<Business>>(ArrayList<Business>())
    private val _nearbyBusinessSearchResultState = MutableStateFlow<List<Business>>(ArrayList<Business>())
    private val _nearbyBusinessState = MutableStateFlow<List<Business>>(ArrayList())

    val allMyBusiness: StateFlow<List<Business>> get() = _allMyBusinessLiveData
    internal suspend fun emitAllMyBusiness(value: List<Business>) { _allMyBusinessLiveData.emit(value) }

    val myBusiness: StateFlow<Business> get() = _myBusinessLiveData
    override suspend fun emitMyBusiness(value: Business) { _myBusinessLiveData.emit(value) }

    val selectedBannerBusiness: StateFlow<Business> get() = _selectedBannerBannerState
    override suspend fun emitSelectedBannerBusiness(value: Business) { _selectedBannerBannerState.emit(value) }

    val allBusiness: StateFlow<List<Business>> get() = _allBusinessLiveData
    internal suspend fun emitAllBusiness(value: List<Business>) { _allBusinessLiveData.emit(value) }

    val nearbyBusinessSearchResult: StateFlow<List<Business>> get() = _nearbyBusinessSearchResultState
    internal suspend fun emitNearbyBusinessSearchResult(value: List<Business>) { _nearbyBusinessSearchResultState.emit(value) }

    val nearbyBusiness: StateFlow<List<Business>> get() = _nearbyBusinessState
    internal suspend fun emitNearbyBusiness(value: List<Business>) { _nearbyBusinessState.emit(value) }

    private fun loadSavedBusinessFromPreferences() {
        try {
            val savedBusinessString = UserDefaults.shared().retrieveScoped("my_business")
            if (savedBusinessString.isNotEmpty()) {
                val business = json.decodeFromString(Business.serializer(), savedBusinessString)
                val businessId = business.id
                if (businessId.isNotEmpty()) {
                    _myBusinessLiveData.value = business
                    SeldaroLogger.d("BusinessRepository", "Loaded saved business: ${business.name} (${businessId})")
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessRepository", "Failed to load saved business", e)
        }
        // Also load the selected banner business if present
        try {
            val savedBanner = UserDefaults.shared().retrieveScoped("selectedBannerBusiness")
            if (savedBanner.isNotEmpty()) {
                val banner = json.decodeFromString(Business.serializer(), savedBanner)
                val bannerId = banner.id
                if (bannerId.isNotEmpty()) {
                    _selectedBannerBannerState.value = banner
                    SeldaroLogger.d("BusinessRepository", "Loaded saved banner business: ${banner.name} (${bannerId})")
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessRepository", "Failed to load saved banner business", e)
        }
    }

    init { loadSavedBusinessFromPreferences() }

    fun clear() {
        _searchQueryState.value = ""
        _analyticsLiveData.value = ArrayList<BusinessAnalytics>()
        _createBusinessState.value = Business()
        _addBusinessConnectionSearchResultState.value = ArrayList<Business>()
        _allMyBusinessLiveData.value = ArrayList<Business>()
        _myBusinessLiveData.value = Business().apply { this.id = "" }
        _selectedBannerBannerState.value = Business()
        _allBusinessLiveData.value = ArrayList<Business>()
        _nearbyBusinessSearchResultState.value = ArrayList<Business>()
        _nearbyBusinessState.value = ArrayList<Business>()
    }
}
