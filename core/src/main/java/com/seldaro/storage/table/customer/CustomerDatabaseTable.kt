/*
 * Reads and writes customers in the local collection; retrieval filters by the stored businessId
 * field, and search narrows that list in memory.
 */
package com.seldaro.storage.table.customer

import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.storage.collection.DatabaseCollection

/** Local table of customers. */
class CustomerDatabaseTable {

    fun retrieve(businessId: String, callback: (List<Customer>) -> Unit) {
        // businessId is compared as text with each stored document's field.
        DatabaseCollection().findAll(mapOf("businessId" to businessId), Customer.serializer(), callback)
    }

    /** Customers of the business whose name, mobile or email contains [query]; a blank query gives all. */
    fun search(businessId: String, query: String, callback: (List<Customer>) -> Unit) {
        retrieve(businessId) { customers ->
            if (query.isBlank()) {
                callback(customers)
            } else {
                callback(customers.filter {
                    // Matching ignores case, so "ravi" finds "Ravi Kumar", and a fragment such as
                    // "0003" finds the mobile "9800000003".
                    it.name.contains(query, ignoreCase = true) ||
                        it.mobile.contains(query, ignoreCase = true) ||
                        it.emailId.contains(query, ignoreCase = true)
                })
            }
        }
    }

    fun insert(model: Customer) {
        DatabaseCollection().insert(model, Customer.serializer())
    }

    fun insert(models: List<Customer>) {
        DatabaseCollection().insertAll(models, Customer.serializer())
    }
}
