package com.seldaro.business.feature.business.viewModel

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.storage.collection.DatabaseCollection
import kotlinx.coroutines.CoroutineScope

// Looks up a business by its number and hands the result to the callback.
internal class BusinessViewModelRetrieveFromDbByNumberClosure(
    private val number: Long,
    private val callBack: (Business) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val collection = DatabaseCollection()
        collection.findAll(mapOf("businessNumber" to number), Business.serializer()) {
            // Only the first match is passed on; when no business has that number, the callback is
            // never invoked.
            it.firstOrNull()?.let(callBack)
        }
    }
}
