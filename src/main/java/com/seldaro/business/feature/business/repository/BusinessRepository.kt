/*
 * Keeps business-related screen state in StateFlows: each private MutableStateFlow is exposed
 * read-only through a getter and replaced through an emit or set function, so readers collect
 * while writers push whole new values. Construction restores the user's business and the banner
 * business from scoped preferences. clear() returns every flow to its starting value, in memory
 * only. Only the two emitters for those restored values are reachable through IBusinessRepository;
 * the rest are internal to the module.
 */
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

    /**
     * Shared app-wide Json instance, used here only to decode the two saved Business entries.
     */
    private val json: Json = AppJson.json

    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> get() = _searchQueryState
    /**
     * MutableStateFlow.emit does not suspend; it sets the value, and collectors are notified only
     * when the new value differs from the current one by equals.
     */
    internal suspend fun emitSearchQuery(value: String) { _searchQueryState.emit(value) }

    /**
     * Collectors see a change only when an unequal list is emitted, so re-emitting the same
     * ArrayList instance after mutating it in place is not delivered.
     */
    private val _analyticsState = MutableStateFlow(ArrayList<BusinessAnalytics>())
    val analytics: StateFlow<ArrayList<BusinessAnalytics>> get() = _analyticsState
    internal suspend fun emitAnalytics(value: ArrayList<BusinessAnalytics>) { _analyticsState.emit(value) }

    private val _createBusinessState = MutableStateFlow(Business())
    val createBusiness: StateFlow<Business> get() = _createBusinessState
    internal suspend fun emitCreateBusiness(value: Business) { _createBusinessState.emit(value) }
    /**
     * Non-suspending counterpart of emitCreateBusiness for callers outside a coroutine; both
     * replace the value the same way.
     */
    internal fun setCreateBusiness(value: Business) { _createBusinessState.value = value }

    private val _addBusinessConnectionSearchResultState = MutableStateFlow<List<Business>>(ArrayList<Business>())
    val addBusinessConnectionSearchResult: StateFlow<List<Business>> get() = _addBusinessConnectionSearchResultState
    internal suspend fun emitAddBusinessConnectionSearchResult(value: List<Business>) { _addBusinessConnectionSearchResultState.emit(value) }

    private val _allMyBusinessState = MutableStateFlow<List<Business>>(ArrayList<Business>())
    /**
     * Starts with an empty id, the same marker the loader treats as no saved business, so an empty
     * id means nothing has been restored or chosen.
     */
    private val _myBusinessState = MutableStateFlow(Business().apply { this.id = "" })
    private val _selectedBannerBusinessState = MutableStateFlow(Business())
    private val _allBusinessState = MutableStateFlow<List<Business>>(ArrayList<Business>())
    private val _nearbyBusinessSearchResultState = MutableStateFlow<List<Business>>(ArrayList<Business>())
    private val _nearbyBusinessState = MutableStateFlow<List<Business>>(ArrayList())

    val allMyBusiness: StateFlow<List<Business>> get() = _allMyBusinessState
    internal suspend fun emitAllMyBusiness(value: List<Business>) { _allMyBusinessState.emit(value) }

    val myBusiness: StateFlow<Business> get() = _myBusinessState
    override suspend fun emitMyBusiness(value: Business) { _myBusinessState.emit(value) }

    val selectedBannerBusiness: StateFlow<Business> get() = _selectedBannerBusinessState
    override suspend fun emitSelectedBannerBusiness(value: Business) { _selectedBannerBusinessState.emit(value) }

    val allBusiness: StateFlow<List<Business>> get() = _allBusinessState
    internal suspend fun emitAllBusiness(value: List<Business>) { _allBusinessState.emit(value) }

    val nearbyBusinessSearchResult: StateFlow<List<Business>> get() = _nearbyBusinessSearchResultState
    internal suspend fun emitNearbyBusinessSearchResult(value: List<Business>) { _nearbyBusinessSearchResultState.emit(value) }

    val nearbyBusiness: StateFlow<List<Business>> get() = _nearbyBusinessState
    internal suspend fun emitNearbyBusiness(value: List<Business>) { _nearbyBusinessState.emit(value) }

    /**
     * Restores two entries independently. Each flow is replaced only when its stored string is
     * non-empty and decodes to a Business with a non-empty id. A blank string, blank id or decode
     * error leaves that flow at its default, and the separate try blocks keep a failure on the
     * first entry from skipping the second.
     */
    private fun loadSavedBusinessFromPreferences() {
        try {
            val savedBusinessString = UserDefaults.shared().retrieveScoped("my_business")
            if (savedBusinessString.isNotEmpty()) {
                val business = json.decodeFromString(Business.serializer(), savedBusinessString)
                val businessId = business.id
                if (businessId.isNotEmpty()) {
                    _myBusinessState.value = business
                    SeldaroLogger.d("BusinessRepository", "Loaded saved business: ${business.name} (${businessId})")
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown rather than logged so it keeps propagating; any other
            // exception is only logged.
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
                    _selectedBannerBusinessState.value = banner
                    SeldaroLogger.d("BusinessRepository", "Loaded saved banner business: ${banner.name} (${bannerId})")
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessRepository", "Failed to load saved banner business", e)
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this must stay below json and the state
     * fields it writes; moved above them, it would touch fields not yet set.
     */
    init { loadSavedBusinessFromPreferences() }

    /**
     * Resets every flow to the value it was constructed with. The saved preference entries are not
     * touched, so a new instance would restore them again.
     */
    fun clear() {
        _searchQueryState.value = ""
        _analyticsState.value = ArrayList<BusinessAnalytics>()
        _createBusinessState.value = Business()
        _addBusinessConnectionSearchResultState.value = ArrayList<Business>()
        _allMyBusinessState.value = ArrayList<Business>()
        _myBusinessState.value = Business().apply { this.id = "" }
        _selectedBannerBusinessState.value = Business()
        _allBusinessState.value = ArrayList<Business>()
        _nearbyBusinessSearchResultState.value = ArrayList<Business>()
        _nearbyBusinessState.value = ArrayList<Business>()
    }
}
