/*
 * Declares callback-based store operations (create, retrieve by business id, update and delete);
 * each one reports its outcome through onResult instead of returning it.
 */
package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreRequest
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreResponse
import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreResponse

internal interface IBusinessStoreNetworkHandler {
    fun createStore(request: CreateBusinessStoreRequest, onResult: (CreateBusinessStoreResponse?) -> Unit)
    fun retrieveStores(businessId: String, onResult: (RetrieveBusinessStoreResponse?) -> Unit)
    fun updateStore(store: BusinessStore, onResult: (CreateBusinessStoreResponse?) -> Unit)
    /**
     * Unlike the other calls, delete reports only a Boolean, not a response object.
     */
    fun deleteStore(storeId: String, onResult: (Boolean) -> Unit)
}
