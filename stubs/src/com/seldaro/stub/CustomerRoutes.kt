// Stand-in for the Seldaro REST server: the customer routes, and the document helpers that the
// customer, employee and attendance routes share.
package com.seldaro.stub

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun StubServer.customerRoutes() {
    val base = "/api/customer/"
    fun requireFreeMobile(customer: JsonObject) {
        val keys = listOf("businessId", "dialCode", "mobile")
        if (store.all("customer").any { c -> c.str("id") != customer.str("id") && keys.all { c.str(it) == customer.str(it) } })
            throw StubError(409, "already_exists", "A customer with mobile ${customer.str("dialCode")} ${customer.str("mobile")} already exists")
    }
    route(base, "RETRIEVE_CUSTOMER") { req ->
        val businessId = req.required("businessId")
        val pageSize = req.num("pageSize").toInt().takeIf { it > 0 } ?: 50
        val customers = store.all("customer").filter { it.str("businessId") == businessId && it.fits("storeId" to req.str("storeId")) }
        ok(customers.drop(req.num("page").toInt() * pageSize).take(pageSize).toJson())
    }
    route(base, "FIND_CUSTOMER_BY_MOBILE") { req ->
        val mobile = req.required("mobile")
        val found = store.all("customer").firstOrNull {
            it.str("mobile") == mobile && it.fits("dialCode" to req.str("dialCode"), "businessId" to req.str("businessId"))
        }
        ok(found ?: JsonNull, if (found == null) "Customer not found" else "OK")
    }
    route(base, "CREATE_CUSTOMER") { req ->
        req.required("name")
        req.required("mobile")
        val customer = req.texts("businessId", "storeId", "name", "mobile", "dialCode", "emailId", "barCode")
            .with("customerGroupId" to JsonPrimitive(""), "totalSale" to JsonPrimitive(0), "totalPayment" to JsonPrimitive(0))
        requireFreeMobile(customer)
        ok(store.insert("customer", customer))
    }
    route(base, "UPDATE_CUSTOMER") { req ->
        val customer = store.require("customer", req.required("id"), "customer")
            .updatedWith(req.texts("customerGroupId", "name", "mobile", "dialCode", "emailId", "barCode"))
        requireFreeMobile(customer)
        ok(store.replace("customer", customer))
    }
}

/** The text fields [names] of this request, "" where absent. */
internal fun JsonObject.texts(vararg names: String): JsonObject = JsonObject(names.associateWith { JsonPrimitive(str(it)) })

/** This document with the fields of [update] that carry a value (neither blank nor null). */
internal fun JsonObject.updatedWith(update: JsonObject): JsonObject = JsonObject(this + update.pick(*update.keys.toTypedArray()))

/** Whether each field equals its wanted value; a blank wanted value matches anything. */
internal fun JsonObject.fits(vararg wanted: Pair<String, String>): Boolean = wanted.all { (k, v) -> v.isBlank() || str(k) == v }
