/*
 * Upserts a business by id in the local collection, then calls the callback once the write has
 * finished.
 */
package com.seldaro.storage.table.business

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.storage.collection.DatabaseCollection

/** Local table of businesses. */
class BusinessDatabaseTable {

    fun insert(business: Business, callback: () -> Unit) {
        DatabaseCollection().insert(business, Business.serializer())
        callback()
    }
}
