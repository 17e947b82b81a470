/*
 * Ties one business to the customer repository, exposes the repository's customer flows, and
 * drives local search, paging, create, update, group assignment and lookups. Most actions build a
 * request from the business id and the selected store's id, then launch a closure object in scope,
 * passing it the request and this view model. Editing works as a cycle: editCustomer seeds the
 * repository's edit customer, the field setters replace it with modified copies, and
 * updateCustomer sends it. Page number and has-more flag are kept in savedState under the keys
 * "currentPage" and "hasMorePages". The loading-more flag is a plain in-memory flow.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.business.feature.customer.repository.CustomerRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.preserveBaseExact
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer

class CustomerViewModel(
    business: Business,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory()
): AppViewModel(savedState){

    //business
    val business :Business = business;

    //repository
    val repository : CustomerRepository = SeldaroKoin.get<CustomerRepository>();
    /**
     * Supplies the selected store whose id goes into most requests.
     */
    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get<BusinessStoreRepository>()

    // Pagination state
    internal val _currentPage = savedState.asMutableStateFlow("currentPage", Int.serializer(), 0)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()

    /**
     * Starts true so the first loadMore is not blocked before any page has been fetched.
     */
    internal val _hasMorePages = savedState.asMutableStateFlow("hasMorePages", Boolean.serializer(), true)
    val hasMorePages: StateFlow<Boolean> = _hasMorePages.asStateFlow()

    /**
     * Guards loadMore against overlapping fetches. It is not kept in savedState, so a new instance
     * starts at false.
     */
    internal val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * Builds a Business with only its id set; its other fields keep the defaults of Business().
     * savedState falls back to in-memory.
     */
    constructor(businessId: String) : this(
        business = Business().apply { id = businessId }
    )


    /**
     * This and the getters below return the repository's flows on each read, so values emitted
     * through the repository show up here.
     */
    val allCustomer: StateFlow<List<Customer>>
        get()= repository.allCustomer;

    val customer: StateFlow<Customer?>
        get()= repository.customer;

    val selectedBannerCustomer: StateFlow<Customer?>
        get()= repository.selectedBannerCustomer;

    val editCustomer: StateFlow<Customer?>
        get() = repository.editCustomer;

    val searchQuery: StateFlow<String>
        get() = repository.searchQuery;

    /**
     * The emit runs in a coroutine, but the search uses the passed value directly, so it does not
     * wait for searchQuery to update.
     */
    override fun changeSearchQuery(value: String){
        scope.launch{
            repository.emitSearchQuery(value);
        }
        performSearch(value);
    }

    /**
     * Searches the local customer table for this business. The result arrives through a callback
     * and is handed back into scope through the closure.
     */
    override fun performSearch(value: String) {
        scope.launch {
            val table = CustomerDatabaseTable()
            table.search(business.id, value) { list ->
                scope.launch(block = CustomerViewModelPerformSearchClosure(this@CustomerViewModel, list))
            }
        }
    }

    /**
     * The emit runs inside a coroutine, so the selected customer may change after this returns.
     */
    fun setSelectedCustomer(value: Customer?){
        scope.launch{
            repository.emitSelectedCustomer(value);
        }
    }
    /**
     * Sets the edit customer synchronously, unlike setSelectedCustomer.
     */
    fun editCustomer(value: Customer?){
        repository.setEditCustomer(value);
    }
    /**
     * When no edit customer is set, this and the other field setters do nothing; for example,
     * editCustomerName("Ann") with a null editCustomer is ignored. Otherwise the copy is passed
     * through preserveBaseExact with the previous value before it is stored.
     */
    fun editCustomerName(value: String){
        repository.editCustomer.value?.let {
            val updated = it.copy(name = value)
            repository.setEditCustomer(updated.preserveBaseExact(it))
        }
    }
    fun editCustomerMobile(value: String){
        repository.editCustomer.value?.let {
            val updated = it.copy(mobile = value)
            repository.setEditCustomer(updated.preserveBaseExact(it))
        }
    }
    fun editCustomerDialCode(value: String){
        repository.editCustomer.value?.let {
            val updated = it.copy(dialCode = value)
            repository.setEditCustomer(updated.preserveBaseExact(it))
        }
    }
    fun editCustomerEmail(value: String){
        repository.editCustomer.value?.let {
            val updated = it.copy(emailId = value)
            repository.setEditCustomer(updated.preserveBaseExact(it))
        }
    }
    fun editCustomerBarcode(value: String){
        repository.editCustomer.value?.let {
            val updated = it.copy(barCode = value)
            repository.setEditCustomer(updated.preserveBaseExact(it))
        }
    }

    /**
     * Follows the same null-guard, copy and preserveBaseExact steps as the field setters, with the
     * change given as a lambda.
     */
    private inline fun updateEditCustomer(transform: (Customer) -> Customer){
        val current = repository.editCustomer.value ?: return
        val updated = transform(current)
        repository.setEditCustomer(updated.preserveBaseExact(current))
    }

    /**
     * Cached rows for the business are requested first. Then the loading state starts and the
     * network fetch begins with an empty startKey.
     */
    fun loadCustomers(){
        //load from store
        loadCustomersFromStorage();
        startLoading();
        val request = FetchCustomerRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            startKey = ""
        );
        scope.launch(block = CustomerViewModelLoadCustomersClosure(request, this))
    }

    /**
     * If there are no more pages or a load is already running, nothing happens.
     */
    fun loadMore() {
        if (!_hasMorePages.value || _isLoadingMore.value) return

        // The flag is set before the launch, so a second call during the fetch returns at the
        // guard above.
        _isLoadingMore.value = true

        // With currentPage at 2, nextPage is 3. It goes to both the request and the closure, in
        // pages of 50.
        val nextPage = _currentPage.value + 1

        val request = FetchCustomerRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            startKey = "",
            page = nextPage,
            pageSize = 50
        )

        scope.launch(block = CustomerViewModelLoadMoreClosure(request, this, nextPage))
    }

    /**
     * Reads stored customers for the business id. The callback moves the list back into scope
     * through the closure.
     */
    internal  fun loadCustomersFromStorage(){
        val table = CustomerDatabaseTable()

        table.retrieve(business.id) { customers ->
            scope.launch(block = CustomerViewModelLoadCustomersFromStorageClosure(this, customers))
        }
    }

    fun createNewCustomer(
        name: String,
        dialCode: String,
        mobile: String,
        email: String,
        barcode: String,
        callBack: (Boolean)-> Unit
    ) {

        // User and device ids come from AuthHandler.shared(); the store is the currently selected
        // one.
        val request = CreateCustomerRequest(
            userId = AuthHandler.shared().userId,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            name = name,
            dialCode = dialCode,
            mobile = mobile,
            emailId = email,
            barCode = barcode,
            deviceId = AuthHandler.shared().deviceId,
        )
        // Loading starts only after the request is built. The callback goes to the closure along
        // with the request.
        startLoading();
        scope.launch(block = CustomerViewModelCreateNewCustomerClosure(request, this, callBack))
    }

    fun updateCustomer(callBack: (Boolean)-> Unit) {

        // A request is built only when an edit customer exists. Any of its text fields that read
        // as null are sent as "".
        val request = editCustomer.value?.let { customer ->
            UpdateCustomerRequest(
                id = customer.id,
                userId = AuthHandler.shared().userId,
                businessId = business.id,
                storeId = storeRepository.selectedStore.value.id,
                name = editCustomer.value?.name ?: "",
                dialCode = editCustomer.value?.dialCode ?: "",
                mobile = editCustomer.value?.mobile ?: "",
                emailId = editCustomer.value?.emailId ?: "",
                barCode = editCustomer.value?.barCode ?: "",
                deviceId = AuthHandler.shared().deviceId
            )
        }

        // With no edit customer, this returns without starting loading and without calling
        // callBack.
        request ?: return

        startLoading()

        scope.launch(block = CustomerViewModelUpdateCustomerClosure(request, this, callBack))
    }

    fun assignToGroup(
        customer: Customer,
        customerGroupId: String,
        callBack: (Boolean)-> Unit
    ) {

        // Copies every field from the given customer, including its own storeId rather than the
        // selected store's, so only customerGroupId differs from what is stored.
        val request = UpdateCustomerRequest(
            id = customer.id,
            customerGroupId = customerGroupId,
            userId = AuthHandler.shared().userId,
            businessId = business.id,
            storeId = customer.storeId,
            name = customer.name,
            dialCode = customer.dialCode,
            mobile = customer.mobile,
            emailId = customer.emailId,
            barCode = customer.barCode,
            deviceId = AuthHandler.shared().deviceId
        )

        startLoading()

        scope.launch(block = CustomerViewModelAssignToGroupClosure(request, this, callBack))
    }




    /**
     * Unlike create and update, this starts no loading state before the lookup.
     */
    fun findCustomerByMobile(mobile: String,dialCode: String) {
        val request = FindCustomerRequest(
            mobile = mobile,
            dialCode = dialCode,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
        )
        scope.launch(block = CustomerViewModelFindCustomerByMobileClosure(request, this))
    }

    fun loadMembership(mobile: String, dialCode: String) {

        // A cached customer under "membership_details" is dropped when its mobile, dial code or
        // business id differs from the request. For example, a matching number cached for another
        // business forces the network lookup.
        var storageData = UserDefaults.shared().retrieve("membership_details");
        if (storageData.isNotEmpty() && jsonDecoder.decodeFromString<Customer>(storageData).let { it.mobile != mobile || it.dialCode != dialCode || it.businessId != business.id }) storageData = ""

        if (storageData.isNotEmpty()) {

            SeldaroLogger.d("CustomerViewModel", "loadMembership: parsing from storage: $storageData")

            val parsed = jsonDecoder.decodeFromString<Customer>(storageData)

            // A matching cached customer is emitted and the method returns with no network call.
            scope.launch {
                repository.emitCustomer(parsed)
            }
            return
        }

        // Reached only when nothing usable is cached; the lookup then goes through the closure.
        val request = FindCustomerRequest(
            mobile = mobile,
            dialCode = dialCode,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id
        )
        scope.launch(block = CustomerViewModelLoadMembershipClosure(request, this))
    }

}
