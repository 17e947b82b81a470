/*
 * Holds in-memory customer state as StateFlows that observers collect: search query, last sync
 * date, filtered and unfiltered customer lists, the selected customer, a banner selection and the
 * customer being edited. Each private MutableStateFlow is exposed read-only. Writes go through
 * internal suspend emit functions, the two interface setters, or clear().
 */
package com.seldaro.business.feature.customer.repository

import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CustomerRepository : ICustomerRepository {
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings. Uncaught errors go
     * to SeldaroScope's handler, tagged with this class name.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CustomerRepository"))

    // Search
    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState

    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    private val _lastSyncDateState = MutableStateFlow<String?>(null)
    val lastSyncDate: StateFlow<String?> = _lastSyncDateState

    // Customer list
    private val _allCustomerState = MutableStateFlow<List<Customer>>(arrayListOf())
    val allCustomer: StateFlow<List<Customer>> = _allCustomerState

    /**
     * StateFlow only notifies collectors when the new list differs by equality from the current
     * one, so emitting an equal list causes no update.
     */
    internal suspend fun emitAllCustomers(value: List<Customer>) {
        _allCustomerState.emit(value)
    }

    private val _allUnFilteredCustomerState = MutableStateFlow<ArrayList<Customer>>(arrayListOf())
    val allUnFilteredCustomer: StateFlow<ArrayList<Customer>> = _allUnFilteredCustomerState

    // Selected customer
    private val _customerState = MutableStateFlow<Customer?>(null)
    val customer: StateFlow<Customer?> = _customerState

    internal suspend fun emitCustomer(value: Customer?) {
        _customerState.emit(value)
    }

    private val _selectedBannerCustomerState = MutableStateFlow<Customer?>(null)
    val selectedBannerCustomer: StateFlow<Customer?> = _selectedBannerCustomerState

    internal suspend fun emitSelectedCustomer(value: Customer?) {
        _selectedBannerCustomerState.emit(value)
    }

    // Edit customer
    private val editCustomerState = MutableStateFlow<Customer?>(null)
    val editCustomer: StateFlow<Customer?> = editCustomerState

    /**
     * Assigns the value synchronously, with the same effect as emitCustomer but without
     * suspending.
     */
    override fun selectCustomer(cust: Customer) {
        _customerState.value = cust
    }

    override fun setEditCustomer(cust: Customer?) {
        editCustomerState.value = cust
    }

    /**
     * Resets every flow to its initial value. Observers that already hold an equal value, such as
     * an empty list, receive no new emission.
     */
    fun clear() {
        _searchQueryState.value = ""
        _lastSyncDateState.value = null
        _allCustomerState.value = arrayListOf()
        _allUnFilteredCustomerState.value = arrayListOf()
        _customerState.value = null
        _selectedBannerCustomerState.value = null
        editCustomerState.value = null
    }
}
