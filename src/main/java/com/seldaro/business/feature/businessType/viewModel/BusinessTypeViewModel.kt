/*
 * Keeps a list of business types and a selected one in the repository's state flows, and keeps
 * that list in step with local database storage and the network. load reads the database and calls
 * retrieve only when nothing is stored. retrieve emits the stored rows first, then replaces them
 * with the network list and saves that list. Emits and database writes run in the view model's
 * scope inside the network or database callbacks.
 */
package com.seldaro.business.feature.businessType.viewModel

import com.seldaro.business.feature.businessType.network.BusinessTypeNetwork
import com.seldaro.business.feature.businessType.repository.BusinessTypeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.businessType.network.BusinessTypeRequest
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import org.koin.mp.KoinPlatform
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BusinessTypeViewModel : AppViewModel() {

    /**
     * The two flows below read straight from this repository, so anything emitted through it
     * reaches their collectors.
     */
    val repository: BusinessTypeRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    val allBusinessType: StateFlow<List<BusinessType>>
        get() = repository.allBusinessTypes

    val businessType: StateFlow<BusinessType?>
        get() = repository.businessType

    fun create(name: String, completion: (Boolean) -> Unit = {}) {
        startLoading()
        val request = CreateBusinessTypeRequest(name)
        BusinessTypeNetwork.shared().create(request) { response ->
            stopLoading()
            val businessType = response?.payload
            if (response?.status == "SUCCESS" && businessType != null) {
                // Appends to a copy of the current list instead of fetching again; existing ids
                // are not checked.
                val updated = allBusinessType.value.toMutableList()
                updated.add(businessType)
                scope.launch {
                    repository.emitAllBusinessTypes(updated)
                    DatabaseCollection().insert(businessType, BusinessType.serializer())
                    // Runs after the emit and the insert in the same launched block, so callers
                    // see the updated list.
                    completion(true)
                }
            } else {
                SeldaroLogger.e("BusinessTypeViewModel", "create: null payload or non-SUCCESS status in response (status=${response?.status})")
                completion(false)
            }
        }
    }


    fun retrieve(completion: (String) -> Unit = {}) {
        // Cached rows appear before the network answers and are replaced if the response has
        // items.
        loadFromStorage()
        val request = BusinessTypeRequest()
        BusinessTypeNetwork.shared().retrieve(request) { response, errorMessage ->
            val businessTypes = response?.payload?.filterNotNull()
            // On an empty or failed response the stored list stays as it is; completion gets
            // errorMessage in both branches.
            if (businessTypes != null && businessTypes.isNotEmpty()) {
                scope.launch {
                    repository.emitAllBusinessTypes(businessTypes)
                    DatabaseCollection().insertAll(businessTypes, BusinessType.serializer())
                    completion(errorMessage)
                }
            } else {
                SeldaroLogger.e("BusinessTypeViewModel", "retrieve: null or empty business type list in response")
                completion(errorMessage)
            }
        }
    }

    private fun loadFromStorage() {
        DatabaseCollection().findAll(emptyMap(), BusinessType.serializer()) { types ->
            scope.launch {
                repository.emitAllBusinessTypes(types)
            }
        }
    }
    fun setSelectedBusinessType(type: BusinessType) {
        scope.launch {
            // The selected type is kept apart from the list and need not be in it.
            repository.emitBusinessType(type)
        }
    }

    fun load() {
        DatabaseCollection().findAll(emptyMap(), BusinessType.serializer()) { types ->
            scope.launch {
                // Nothing stored locally yet: fetch from the network
                if (types.isEmpty()) {
                    // retrieve also reloads storage, which here emits the empty stored list first.
                    retrieve()
                } else {
                    repository.emitAllBusinessTypes(types)
                }
            }
        }
    }

    fun findById(id: String, completion: (BusinessType) -> Unit) {
        // With no list loaded, it fetches first and then searches; completion runs once per
        // matching id and never if none match.
        if (allBusinessType.value.isEmpty()) {
            retrieve { _ ->
                allBusinessType.value.forEach { bt ->
                    if (bt.id == id) {
                        completion(bt)
                    }
                }
            }
            return
        }
        allBusinessType.value.forEach { bt ->
            if (bt.id == id) {
                completion(bt)
            }
        }
    }
}
