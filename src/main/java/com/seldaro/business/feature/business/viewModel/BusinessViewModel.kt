/*
 * Holds the state behind the business screens: a draft business for create and edit forms, the
 * user's owned and employee businesses, search results, and the current "my business" and banner
 * business. Every flow is read from the repository of BusinessHandler.shared(). Loads read the
 * local database first, then call the network. Network results are inserted into the database and
 * read back, or added to a copy of allBusiness, and then passed to a helper coroutine on scope.
 * Selections are written to scoped UserDefaults before they are emitted. A failed write skips the
 * emit, and autoSelectBusinessIfNeeded restores or falls back to a stored selection.
 */
package com.seldaro.business.feature.business.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.country.CountryCode
import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.FindBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.sync.BusinessAnalytics
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.business.BusinessDatabaseTable

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class BusinessViewModel : AppViewModel() {

    /**
     * Used only to decode businesses persisted in UserDefaults. Writes encode them with
     * jsonDecoder instead.
     */
    val json = AppJson.json
    /**
     * Read once when the view model is built. Every StateFlow property below is a getter over this
     * same repository object.
     */
    val repository = BusinessHandler.shared().repository

    val searchQuery: StateFlow<String>
        get() = repository.searchQuery

    override fun changeSearchQuery(value: String) {
        // The emit runs in a coroutine, but performSearch below runs at once with the same value,
        // so filtering does not wait for the query flow to update.
        scope.launch {
            repository.emitSearchQuery(value)
        }
        performSearch(value)
    }

    override fun performSearch(
        value: String
    ) {
        // An empty query does not filter. It reloads from the database and the network instead.
        if (value.isEmpty()) {
            loadBusiness()
            return
        }
        scope.launch {
            // The source is always the current allMyBusiness value, not earlier search output.
            // Narrowing "ab" to "abc" filters the full list again.
            val filtered = BusinessHandler.shared().filterBySearchQuery(allMyBusiness.value, value)
            repository.emitAllBusiness(filtered)
        }
    }

    val analytics: StateFlow<ArrayList<BusinessAnalytics>>
        get() = repository.analytics

    val myBusiness: StateFlow<Business>
        get() = repository.myBusiness

    val selectedBannerBusiness: StateFlow<Business>
        get() = repository.selectedBannerBusiness

    val allBusiness: StateFlow<List<Business>>
        get() = repository.allBusiness

    val allMyBusiness: StateFlow<List<Business>>
        get() = repository.allMyBusiness

    val createBusiness: StateFlow<Business>
        get() = repository.createBusiness

    val addBusinessConnectionSearchResult: StateFlow<List<Business>>
        get() = repository.addBusinessConnectionSearchResult

    val allNearbyBusiness: StateFlow<List<Business>>
        get() = repository.nearbyBusinessSearchResult

    /**
     * Only logs the coordinate. Nothing is stored on the draft business here.
     */
    fun setLocationForNewBusinessAddress(locationCoordinate: LocationCoordinate?) {
        SeldaroLogger.d(
            "BusinessViewModel",
            "setLocationForNewBusinessAddress: $locationCoordinate (handled by AddressRepository)"
        )
    }

    /**
     * Each new-business setter reads the current draft, copies it with one field changed and
     * writes it back, so fields set earlier are kept.
     */
    fun setNameForNewBusiness(name: String) {
        repository.setCreateBusiness(
            createBusiness.value.copy(name = name)
        )
    }

    fun setEmailForNewBusiness(email: String) {
        repository.setCreateBusiness(
            createBusiness.value.copy(emailId = email)
        )
    }

    fun setNoteOneForNewBusiness(noteOne: String) {
        repository.setCreateBusiness(
            createBusiness.value.copy(noteOne = noteOne)
        )
    }

    fun setNoteTwoForNewBusiness(noteTwo: String) {
        repository.setCreateBusiness(
            createBusiness.value.copy(noteTwo = noteTwo)
        )
    }

    fun setMobileForNewBusiness(mobile: String) {
        repository.setCreateBusiness(
            createBusiness.value.copy(mobile = mobile)
        )
    }

    /**
     * Replaces the whole draft with an existing business, so the edit setters that follow start
     * from its values.
     */
    fun setBusinessForEdit(business: Business) {
        repository.setCreateBusiness(
            business
        )
    }

    fun setBusinessTypeForEdit(businessTypeId: String) {
        repository.setCreateBusiness(
            createBusiness.value.copy(businessTypeId = businessTypeId)
        )
    }


    fun setDialCodeForNewBusiness(country: CountryCode) {
        // One CountryCode sets both dialCode and countryCode, which keeps the two in step.
        repository.setCreateBusiness(
            createBusiness.value.copy(
                dialCode = country.countryPhoneCode,
                countryCode = country.countryCode
            )
        )
    }

    fun loadBusiness(
        onLoaded: ((Boolean) -> Unit)? = null
    ) {

        // With no logged-in user this returns before any work, and onLoaded is never called.
        val userInfo = AuthHandler.shared().loggedInUser ?: return
        // The database read runs before the network call, so cached businesses can appear while
        // the request is in flight.
        loadBusinessFromDatabase()
        val request = RetrieveBusinessRequest(
            userId = userInfo.id,
            mobile = userInfo.mobile,
            dialCode = userInfo.dialCode
        )
        startLoading()
        SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Making network request for userId: ${userInfo.id}")
        BusinessNetwork.shared().retrieve(request) { response ->
            SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Network callback received, payload size: ${response?.payload?.size}")
            // Only a non-empty payload is stored. onLoaded(true) then waits until the database
            // read that follows has finished its callback.
            if (!response?.payload.isNullOrEmpty()) {
                SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Inserting ${response!!.payload.size} businesses to database")
                DatabaseCollection().insertAll(response.payload, Business.serializer())
                SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Insert complete, loading from database")
                loadBusinessFromDatabase {
                    stopLoading()
                    onLoaded?.invoke(true)
                }
            } else {
                SeldaroLogger.d("BusinessViewModel", "[loadBusiness] Network response has no payload")
                stopLoading()
                // An empty payload gives onLoaded(false). A null response stops loading without
                // calling onLoaded at all.
                if (response != null && onLoaded != null) {
                    onLoaded.invoke(false)
                }
            }
        }
    }

    private fun loadBusinessFromDatabase(
        onComplete: (() -> Unit)? = null
    ) {
        loadAllMyBusiness(onComplete)
    }

    private fun loadAllMyBusiness(
        onComplete: (() -> Unit)? = null
    ) {
        // Requires authUser to be set. The !! throws otherwise, and this property is separate from
        // the loggedInUser checked in loadBusiness.
        val logged = AuthHandler.shared().repository.authUser.value!!
        SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Starting for userId: ${logged.id}")
        val employeeQuery = mapOf("employeeUserId" to logged.id)
        DatabaseCollection().findAll(employeeQuery, Employee.serializer()) { employeeList ->
            SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Found ${employeeList.size} employee records")
            // Keeps the businessIds of non-deleted employee rows for this user that are non-blank.
            // The user check repeats the query's own condition on each row.
            val employeeBusinessIds = employeeList.filter { it.employeeUserId == logged.id && it.isDeleted == 0 }.map { it.businessId }.filter { it.isNotEmpty() }
            SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Employee businessIds: $employeeBusinessIds")
            // The empty query reads every stored business, and filtering happens in memory below.
            DatabaseCollection().findAll(emptyMap(), Business.serializer()) { businessList ->
                SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Found ${businessList.size} total businesses in DB")
                // Example for user u1: A (userId u1), B (userId u2, id in employee list), C
                // (userId u1, isDeleted 1) gives [A, B]. distinctBy keeps one entry per id.
                val myBusinesses = businessList.filter { it.isDeleted == 0 && (it.userId == logged.id || employeeBusinessIds.contains(it.id)) }.distinctBy { it.id }
                SeldaroLogger.d("BusinessViewModel", "[loadAllMyBusiness] Emitting ${myBusinesses.size} businesses to UI")
                // The final list and onComplete are handed to a coroutine on scope, so onComplete
                // runs from there.
                scope.launch(block = BusinessViewModelLoadAllMyBusinessClosure(this, myBusinesses, onComplete))
            }
        }
    }

    /**
     * Persisted `my_business` / `selectedBannerBusiness` can point at a business
     * missing from [businesses]; re-selects each of them, or clears both when
     * the list is empty.
     */
    fun autoSelectBusinessIfNeeded(businesses: List<Business>) {
        // With no businesses, the selections are cleared only when one of them still has an id,
        // which avoids repeated writes.
        if (businesses.isEmpty()) {
            if (repository.myBusiness.value.id.isNotEmpty() ||
                repository.selectedBannerBusiness.value.id.isNotEmpty()
            ) {
                SeldaroLogger.w(
                    "BusinessViewModel",
                    "owned-business list is empty; evicting stale selected business"
                )
                // Clearing goes through the normal setters, so the empty businesses are persisted
                // too. setMyBusiness also refetches config and notifies DeviceHandler with an
                // empty id.
                setMyBusiness(Business().apply { id = "" })
                setSelectedBusiness(Business().apply { id = "" })
            }
            return
        }

        // The two selections are checked separately, so one may be restored while the other falls
        // back. For my business, the fallback is the first business after sortedByBusinessNumber.
        selectBusinessIfInvalid(
            businesses = businesses,
            current = repository.myBusiness.value,
            savedKey = "my_business",
            logLabel = "saved business",
            fallback = { BusinessHandler.shared().sortedByBusinessNumber(businesses).first() },
            apply = BusinessViewModelAutoSelectMyBusinessClosure(this)
        )
        // For the banner, the fallback is the first business in list order. The list is non-empty
        // here, so first() cannot throw.
        selectBusinessIfInvalid(
            businesses = businesses,
            current = repository.selectedBannerBusiness.value,
            savedKey = "selectedBannerBusiness",
            logLabel = "selected banner business",
            fallback = { businesses.first() },
            apply = BusinessViewModelAutoSelectBannerBusinessClosure(this)
        )
    }

    /**
     * If [current] is missing or no longer in [businesses], try restoring the
     * persisted entity under [savedKey]; if that fails, apply [fallback].
     */
    private fun selectBusinessIfInvalid(
        businesses: List<Business>,
        current: Business,
        savedKey: String,
        logLabel: String,
        fallback: () -> Business,
        apply: (Business) -> Unit
    ) {
        // The current selection is kept only when its id is non-empty and matches an entry in the
        // list. An empty-id business always counts as invalid.
        val isCurrentValid = current.id.isNotEmpty() && businesses.any { it.id == current.id }
        if (isCurrentValid) return
        // The fallback lambda is evaluated only when nothing could be restored.
        if (!restoreSavedBusiness(businesses, savedKey, logLabel, apply)) {
            apply(fallback())
        }
    }

    private fun restoreSavedBusiness(
        businesses: List<Business>,
        savedKey: String,
        logLabel: String,
        apply: (Business) -> Unit
    ): Boolean {
        val saved = UserDefaults.shared().retrieveScoped(savedKey)
        // Nothing stored under the key means no restore, and the caller uses its fallback.
        if (saved.isEmpty()) return false
        return try {
            val savedBusiness = json.decodeFromString<Business>(saved)
            // The match is taken from the list, so apply gets the fresh entry rather than the
            // stale copy decoded from storage.
            val found = businesses.firstOrNull { it.id == savedBusiness.id && savedBusiness.id.isNotEmpty() }
            if (found == null) {
                false
            } else {
                apply(found)
                true
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation still propagates. Any other
            // decode error is logged and treated as "not restored".
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessViewModel", "Failed to restore $logLabel", e)
            false
        }
    }

    fun getBusinessById(
        id: String,
        callBack: (Business?) -> Unit
    ) {
        // callBack is also given to the local lookup, so it can run for the database result and
        // again for the network result.
        retrieveFromDb(id, callBack)

        val request = RetrieveSingleBusinessRequest(
            id = id,
        )
        startLoading()

        BusinessNetwork.shared().retrieveSingleBusiness(request) { response ->
            stopLoading()
            val business = response?.payload
            // A payload with an empty id counts as not found. The network path then calls
            // callBack(null) even if the local lookup already returned a match.
            if (business != null && business.id.isNotEmpty()) {
                callBack(business)
                // Written to both DatabaseCollection and BusinessDatabaseTable. The by-number
                // lookup writes only to DatabaseCollection.
                DatabaseCollection().insert(business, Business.serializer())
                BusinessDatabaseTable().insert(business) {
                }
            } else {
                callBack(null)
            }
        }
    }

    fun loadBusinessById(
        id: String,
        callBack: (Business?) -> Unit = {}
    ) {

        getBusinessById(
            id
        ) { business ->
            business?.let {
                callBack(it)
                UserDefaults.shared().storeScoped("selectedBannerBusiness", jsonDecoder.encodeToString(it))
                scope.launch(block = BusinessViewModelLoadBusinessByIdClosure(this, it))
            }
        }
    }


    fun getBusinessByNumber(
        number: Long,
        callBack: (Business?) -> Unit
    ) {
        retrieveFromDb(number, callBack)

        // The lookup key is businessNumber. The id is sent empty.
        val request = RetrieveSingleBusinessRequest(
            id = "",
            businessNumber = number,
        )
        startLoading()

        BusinessNetwork.shared().retrieveSingleBusiness(request) { response ->
            stopLoading()

            val business = response?.payload

            if (business != null && business.id.isNotEmpty()) {
                DatabaseCollection().insert(business, Business.serializer())
                callBack(business)
            } else {
                callBack(null)
            }
        }
    }

    private fun retrieveFromDb(
        id: String,
        callBack: (Business?) -> Unit
    ) {
        // Both retrieveFromDb overloads only launch a helper on scope with the key and callBack,
        // so the lookup runs off the caller's flow.
        scope.launch(block = BusinessViewModelRetrieveFromDbClosure(id, callBack))
    }

    private fun retrieveFromDb(
        number: Long,
        callBack: (Business?) -> Unit
    ) {
        scope.launch(block = BusinessViewModelRetrieveFromDbByNumberClosure(number, callBack))
    }

    fun setMyBusiness(business: Business) {
        val businessString = jsonDecoder.encodeToString(business)
        // Persisting comes first. If the write fails, nothing is emitted, so memory never shows a
        // selection that storage lacks.
        val persisted = try {
            UserDefaults.shared().storeScoped("my_business", businessString)
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessViewModel", "setMyBusiness: Failed to persist to storage — ${e.message}")
            false
        }
        if (!persisted) return
        // Inside the coroutine, the emit happens first, then the config fetch, then the device
        // update, in that order.
        scope.launch {
            repository.emitMyBusiness(business)
            BusinessConfigHandler.shared().fetchConfig()
            DeviceHandler.shared().onBusinessChanged(business.id)
        }
    }

    /** True when [id] contains `[`, which marks a synthetic id. */
    private fun isSyntheticId(id: String): Boolean = id.contains("[")

    /**
     * Shared persist-then-emit for the selected/banner business. Synthetic ids
     * are emitted without persisting; a failed persist skips the emit.
     * [refreshConfig] also refetches the business config after the emit.
     */
    private fun persistAndEmitSelectedBanner(business: Business, tag: String, refreshConfig: Boolean) {
        // A synthetic id such as "x[2]" skips storage and is emitted directly. An empty id is not
        // synthetic and is persisted.
        val persisted = if (isSyntheticId(business.id)) {
            true
        } else {
            try {
                UserDefaults.shared().storeScoped(
                    "selectedBannerBusiness",
                    jsonDecoder.encodeToString(business)
                )
                true
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("BusinessViewModel", "$tag: Failed to persist to storage — ${e.message}")
                false
            }
        }
        if (!persisted) return
        scope.launch {
            repository.emitSelectedBannerBusiness(business)
            if (refreshConfig) BusinessConfigHandler.shared().fetchConfig()
        }
    }

    fun setSelectedBusiness(business: Business) {
        // Refreshes the business config after the emit.
        persistAndEmitSelectedBanner(business, "setSelectedBusiness", refreshConfig = true)
    }

    fun setSelectedStore(business: Business) {
        // Writes the same banner storage as setSelectedBusiness but does not refetch config.
        persistAndEmitSelectedBanner(business, "setSelectedStore", refreshConfig = false)
    }

    fun createNewBusiness(
        businessType: BusinessType?,
        completion: (Business?) -> Unit
    ) {
        // A call made while loading is ignored without calling completion.
        if (isLoading.value) return

        val userId = AuthHandler.shared().userId
        val businessTypeId = businessType?.id ?: ""
        // Completeness is checked on the draft with the chosen type applied. A null type becomes
        // an empty businessTypeId.
        val pendingBusiness = createBusiness.value.copy(businessTypeId = businessTypeId)

        if (!BusinessHandler.shared().isProfileComplete(pendingBusiness)) {
            completion(null)
            return
        }

        startLoading()

        // name is the signed-in user's name, while businessName is the draft's name. The country
        // code is sent in upper case.
        val request = CreateBusinessRequest(
            businessTypeId = businessTypeId,
            userId = userId,
            name = AuthHandler.shared().userName,
            mobile = createBusiness.value.mobile,
            dialCode = createBusiness.value.dialCode,
            countryCode = createBusiness.value.countryCode.uppercase(),
            emailId = createBusiness.value.emailId,
            addressId = createBusiness.value.addressId,
            businessName = createBusiness.value.name,
            noteOne = createBusiness.value.noteOne,
            noteTwo = createBusiness.value.noteTwo
        )

        BusinessNetwork.shared().create(request) { response ->
            stopLoading()
            val payload = response?.payload
            if (payload != null && payload.id.isNotEmpty()) {
                // The new business is appended to a copy of allBusiness. The copy, the payload and
                // completion all go to the helper coroutine.
                val allBusiness = repository.allBusiness.value.toMutableList()
                allBusiness.add(payload)
                scope.launch(block = BusinessViewModelCreateNewBusinessClosure(this, allBusiness, completion, payload))
            } else {
                SeldaroLogger.e("BusinessViewModel", "createNewBusiness: null or empty payload in response")
                completion(null)
            }
        }
    }

    fun onboardBusiness(
        businessType: BusinessType?,
        storeName: String,
        completion: (OnboardingResponse?) -> Unit
    ) {
        // The same loading guard and completeness check as createNewBusiness. The request also
        // carries storeName.
        if (isLoading.value) return

        val userId = AuthHandler.shared().userId
        val businessTypeId = businessType?.id ?: ""
        val pendingBusiness = createBusiness.value.copy(businessTypeId = businessTypeId)

        if (!BusinessHandler.shared().isProfileComplete(pendingBusiness)) {
            completion(null)
            return
        }

        startLoading()

        val request = CreateBusinessRequest(
            businessTypeId = businessTypeId,
            userId = userId,
            name = AuthHandler.shared().userName,
            mobile = createBusiness.value.mobile,
            dialCode = createBusiness.value.dialCode,
            countryCode = createBusiness.value.countryCode.uppercase(),
            emailId = createBusiness.value.emailId,
            addressId = createBusiness.value.addressId,
            businessName = createBusiness.value.name,
            noteOne = createBusiness.value.noteOne,
            noteTwo = createBusiness.value.noteTwo,
            storeName = storeName
        )

        BusinessNetwork.shared().onboard(request) { response ->
            stopLoading()
            val business = response?.business
            if (business != null && business.id.isNotEmpty()) {
                val allBusiness = repository.allBusiness.value.toMutableList()
                allBusiness.add(business)
                scope.launch(block = BusinessViewModelOnboardBusinessClosure(this, allBusiness))
                // completion runs right after the launch, not from the helper, so it can run
                // before the helper coroutine has finished.
                completion(response)
            } else {
                completion(null)
            }
        }
    }


    fun update(
        business: Business,
        completion: (Business?) -> Unit
    ) {
        // An id, a name and an email are required. If any is empty, completion(null) is called and
        // no request is sent.
        if (business.id.isEmpty() ||
            business.name.isEmpty() ||
            business.emailId.isEmpty()
        ) {
            completion(null)
            return
        }

        startLoading()

        val request = UpdateBusinessRequest(
            businessId = business.id,
            mobile = business.mobile,
            dialCode = business.dialCode,
            emailId = business.emailId,
            name = business.name,
            addressId = business.addressId,
            slug = business.slug,
            storefrontEnabled = if (business.storefrontEnabled in 0..1) business.storefrontEnabled else -1
        )

        BusinessNetwork.shared().update(request) { response ->
            stopLoading()

            val payload = response?.payload
            if (payload != null && payload.id.isNotEmpty()) {
                // Replaces the entry whose id matches the payload. If no entry matches, the list
                // keeps its old contents and the payload is not added, unlike in create.
                val allBusiness = repository.allBusiness.value.map { existing ->
                    if (existing.id == payload.id) {
                        payload
                    } else {
                        existing
                    }
                }
                scope.launch(block = BusinessViewModelUpdateClosure(this, allBusiness, completion, payload))
            } else {
                SeldaroLogger.e("BusinessViewModel", "update: null or empty payload in response")
                completion(null)
            }
        }
    }

    fun findBusiness(
        dialCode: String,
        mobile: String,
        callBack: (List<Business>) -> Unit
    ) {
        // Loading starts here, but this method never stops it. The request and callBack go to the
        // helper launched below.
        startLoading()

        val request = FindBusinessRequest(
            "",
            dialCode = dialCode,
            mobile = mobile,
        )

        scope.launch(block = BusinessViewModelFindBusinessClosure(request, this, callBack))
    }

    // Selects the given store as both the selected business and store, then calls back with it
    fun loadSelectedStore(business: Business, callBack: (Business?) -> Unit) {
        scope.launch {
            // Both setters are called inside this coroutine. callBack runs once they return,
            // without waiting for the emits they launch.
            setSelectedBusiness(business)
            setSelectedStore(business)
            callBack(business)
        }
    }

}
