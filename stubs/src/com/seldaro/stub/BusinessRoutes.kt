// Stand-in for the Seldaro REST server: the business, onboarding and business-connection routes.
package com.seldaro.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun StubServer.businessRoutes() {
    route("/api/store/", "RETRIEVE_BUSINESS") { req ->
        val userId = req.required("userId")
        val employedAt = store.all("employee")
            .filter { it.str("employeeUserId") == userId && it.num("isDeleted") == 0.0 }
            .map { it.str("businessId") }.toSet()
        ok(store.all("business").filter { it.str("userId") == userId || it.str("id") in employedAt }.toJson())
    }
    route("/api/store/", "RETRIEVE_SINGLE_BUSINESS") { req ->
        val number = req.num("businessNumber").toLong()
        ok(when {
            req.str("id").isNotBlank() -> store.require("business", req.str("id"), "business")
            number > 0 -> store.all("business").firstOrNull { it.num("businessNumber").toLong() == number }
                ?: throw StubError(404, "not_found", "No business with number $number")
            else -> throw StubError(400, "missing_field", "Field 'id' or 'businessNumber' is required")
        })
    }
    route("/api/store/", "CREATE_BUSINESS") { req -> ok(insertBusiness(req)) }
    route("/api/store/", "ONBOARD_BUSINESS") { req ->
        val storeName = req.required("storeName")
        val business = insertBusiness(req)
        val shop = store.insert("store", buildJsonObject { put("businessId", business.str("id")); put("storeName", storeName) })
        buildJsonObject { put("status", "SUCCESS"); put("message", "OK"); put("business", business); put("store", shop) }
    }
    route("/api/store/", "UPDATE_BUSINESS") { req ->
        val business = store.require("business", req.required("businessId"), "business")
        if (req.num("storefrontEnabled") !in 0.0..1.0) throw StubError(400, "invalid_field", "Field 'storefrontEnabled' must be 0 or 1")
        val fields = req.pick("mobile", "dialCode", "emailId", "name", "addressId", "slug", "storefrontEnabled")
        ok(store.replace("business", JsonObject(business + fields)))
    }
    route("/api/store/", "FIND_BUSINESS") { req ->
        val name = req.str("name").trim()
        val mobile = req.str("mobile")
        if (name.isBlank() && mobile.isBlank()) throw StubError(400, "missing_field", "Field 'name' or 'mobile' is required")
        ok(liveBusinesses().filter {
            (name.isBlank() || it.str("name").contains(name, ignoreCase = true)) &&
                (mobile.isBlank() || it.str("mobile") == mobile && it.str("dialCode") == req.str("dialCode"))
        }.toJson())
    }
    route("/api/store/", "NEARBY_BUSINESS") { req ->
        val radiusKm = req.num("radiusKm")
        if (radiusKm <= 0) throw StubError(400, "missing_field", "Field 'radiusKm' is required")
        val distance = { b: JsonObject -> distanceKm(req.num("latitude"), req.num("longitude"), b.num("latitude"), b.num("longitude")) }
        ok(liveBusinesses().filter { "latitude" in it && "longitude" in it && distance(it) <= radiusKm }.sortedBy(distance).toJson())
    }
    route("/api/store/", "DELETE_BUSINESS") { req ->
        val business = store.require("business", req.required("id"), "business")
        ok(store.replace("business", business.with("isDeleted" to JsonPrimitive(1))), "Deleted")
    }
    route("/api/store/", "RETRIEVE_BUSINESS_CONNECTION") { req ->
        val businessId = req.required("businessId")
        ok(store.all("connection").filter { it.str("fromBusinessId") == businessId || it.str("toBusinessId") == businessId }.toJson())
    }
    route("/api/store/", "CREATE_BUSINESS_CONNECTION") { req ->
        val from = store.require("business", req.required("fromBusinessId"), "business").str("id")
        val to = store.require("business", req.required("toBusinessId"), "business").str("id")
        ok(store.insert("connection", buildJsonObject { put("fromBusinessId", from); put("toBusinessId", to); put("status", "PENDING") }))
    }
    route("/api/store/", "ACCEPT_BUSINESS_CONNECTION") { req -> ok(settleConnection(req, "ACCEPTED")) }
    route("/api/store/", "REJECT_BUSINESS_CONNECTION") { req -> ok(settleConnection(req, "REJECTED")) }
}

/** The fields [keys] of this request that carry a value. */
internal fun JsonObject.pick(vararg keys: String): JsonObject =
    JsonObject(filter { (k, v) -> k in keys && (v !is JsonPrimitive || !v.contentOrNull.isNullOrBlank()) })

private fun StubServer.liveBusinesses() = store.all("business").filter { it.num("isDeleted") == 0.0 }

private fun StubServer.insertBusiness(req: JsonObject): JsonObject {
    val name = req.str("businessName").ifBlank { req.required("name") }
    req.required("userId")
    val number = (store.all("business").maxOfOrNull { it.num("businessNumber").toLong() } ?: 0) + 1
    val fields = req.pick("businessTypeId", "userId", "mobile", "dialCode", "countryCode", "emailId", "addressId", "noteOne", "noteTwo")
    return store.insert("business", fields.with("name" to JsonPrimitive(name), "businessNumber" to JsonPrimitive(number), "isDeleted" to JsonPrimitive(0)))
}

private fun StubServer.settleConnection(req: JsonObject, status: String): JsonObject {
    val connection = store.require("connection", req.required("connectionId"), "connection")
    if (connection.str("status") != "PENDING") throw StubError(409, "invalid_state", "Connection is already ${connection.str("status")}")
    return store.replace("connection", connection.with("status" to JsonPrimitive(status)))
}

private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}
