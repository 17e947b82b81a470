// Stand-in for the Seldaro REST server: business types, configuration, currencies, products, stores and analytics.
package com.seldaro.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun StubServer.businessSetupRoutes() {
    val configFields = arrayOf("businessId", "currencyId", "currencySymbol", "currencyCode")
    route("/api/store/type/", "RETRIEVE_BUSINESS_TYPE") { ok(store.all("businessType").toJson()) }
    route("/api/store/type/", "CREATE_BUSINESS_TYPE") { req ->
        ok(store.insert("businessType", buildJsonObject { put("name", req.required("name").trim()) }))
    }
    route("/api/store/config/", "CREATE_BUSINESS_CONFIGURATION") { req ->
        requireBusiness(req)
        ok(store.insert("businessConfig", req.pick(*configFields)))
    }
    route("/api/store/config/", "UPDATE_BUSINESS_CONFIGURATION") { req ->
        val config = store.require("businessConfig", req.required("id"), "business configuration")
        ok(store.replace("businessConfig", JsonObject(config + req.pick(*configFields))))
    }
    route("/api/store/config/", "RETRIEVE_BUSINESS_CONFIGURATION") { req -> ok(ofBusiness("businessConfig", req.required("businessId"))) }
    route("/api/currency/", "RETRIEVE_CURRENCY") { ok(store.all("currency").toJson()) }
    route("/api/inventory/product/", "RETRIEVE_PRODUCT") { req -> ok(ofBusiness("product", requireBusiness(req))) }
    route("/api/business/store/", "create") { req ->
        val businessId = requireBusiness(req)
        ok(store.insert("store", buildJsonObject { put("businessId", businessId); put("storeName", req.required("storeName")) }))
    }
    route("/api/business/store/", "retrieve") { req -> ok(ofBusiness("store", req.required("businessId"))) }
    route("/api/business/store/", "update") { req ->
        val shop = store.require("store", req.required("id"), "store")
        ok(store.replace("store", JsonObject(shop + req.pick("storeName"))))
    }
    route("/api/business/store/", "delete") { req ->
        val shop = store.require("store", req.required("id"), "store")
        store.remove("store", shop.str("id"))
        ok(shop, "Deleted")
    }
    route("/api/analytics/", "retrieve") { req ->
        val businessId = requireBusiness(req)
        val active = { name: String -> store.all(name).count { it.str("businessId") == businessId && it.num("isDeleted") == 0.0 } }
        buildJsonObject {
            put("status", 200)
            put("message", "OK")
            putJsonObject("payload") {
                put("customerCount", active("customer"))
                put("employeeCount", active("employee"))
                putJsonArray("lowStockProducts") {
                    store.all("product").filter { it.str("businessId") == businessId && it.num("currentStock") < it.num("reorderLevel") }
                        .forEach { product ->
                            addJsonObject {
                                put("productId", product.str("id"))
                                put("productName", product.str("name"))
                                put("currentStock", product.num("currentStock").toLong())
                                put("price", product.num("price").toLong())
                            }
                        }
                }
            }
        }
    }
}

private fun StubServer.requireBusiness(req: JsonObject): String =
    store.require("business", req.required("businessId"), "business").str("id")

private fun StubServer.ofBusiness(name: String, businessId: String) =
    store.all(name).filter { it.str("businessId") == businessId }.toJson()
