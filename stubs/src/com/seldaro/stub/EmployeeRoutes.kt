// Stand-in for the Seldaro REST server: the employee, app-user lookup and job-role routes.
package com.seldaro.stub

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun StubServer.employeeRoutes() {
    val base = "/api/workforce/employee/"
    fun withUser(employee: JsonObject) = buildJsonObject {
        put("employee", employee)
        put("user", store.find("user", employee.str("employeeUserId")) ?: JsonObject(emptyMap()))
    }
    fun answer(employees: List<JsonObject>, keyword: String) = ok(employees.map(::withUser)
        .filter { found ->
            val employee = found["employee"] as JsonObject
            val user = found["user"] as JsonObject
            listOf(user.str("name"), user.str("mobile"), user.str("emailId"), employee.str("jobTypeName"), employee.str("employeeCode"))
                .any { it.contains(keyword, ignoreCase = true) }
        }.toJson())
    route(base, "RETRIEVE_EMPLOYEE") { req ->
        val businessId = req.required("business")
        answer(store.all("employee").filter { it.str("businessId") == businessId && it.fits("storeId" to req.str("store")) && it.num("isDeleted") == 0.0 }, req.str("keyword"))
    }
    route(base, "RETRIEVE_FOR_USER") { req ->
        val userId = req.required("user")
        answer(store.all("employee").filter { it.str("employeeUserId") == userId }, req.str("keyword"))
    }
    route(base, "FIND_USER") { req ->
        val email = req.str("email")
        val phone = if (email.isBlank()) req.required("phone") else ""
        val user = store.all("user").firstOrNull {
            if (email.isNotBlank()) it.str("emailId").equals(email, ignoreCase = true)
            else it.str("mobile") == phone && it.fits("dialCode" to req.str("dialCode"))
        }
        ok(user ?: JsonNull, if (user == null) "User not found" else "OK")
    }
    route(base, "CREATE_EMPLOYEE") { req ->
        val businessId = req.required("business")
        val user = store.require("user", req.required("employeeUserId"), "user")
        val code = "EMP-%04d".format(store.all("employee").count { it.str("businessId") == businessId } + 1)
        val employee = buildJsonObject {
            put("employeeUserId", user.str("id"))
            put("businessId", businessId)
            put("storeId", req.str("store"))
            put("jobTypeId", req.str("jobTypeId").ifBlank { user.str("jobTypeId") })
            put("jobTypeName", req.str("jobTypeName").ifBlank { user.str("jobTypeName") })
            put("employeeCode", code)
            put("isDeleted", 0)
            put("employmentStatus", "ACTIVE")
            put("salary", buildJsonObject { put("amount", 0) })
            put("shiftId", "")
            put("createdBy", req.str("createdBy"))
        }
        ok(withUser(store.insert("employee", employee)))
    }
    route(base, "UPDATE_EMPLOYEE") { req ->
        val employee = store.require("employee", req.required("id"), "employee").updatedWith(
            req.texts("jobTypeId", "jobTypeName", "employmentStatus", "shiftId", "employeeCode", "updatedBy")
                .with("storeId" to req["store"], "isDeleted" to req["isDeleted"], "salary" to req["salary"])
        )
        ok(withUser(store.replace("employee", employee)))
    }
    route(base, "DELETE") { req ->
        val employee = store.require("employee", req.required("id"), "employee")
        store.replace("employee", employee.with("isDeleted" to JsonPrimitive(1)))
        ok(JsonNull, "Deleted")
    }
    route("/api/workforce/job_role/", "retrieve") { req ->
        ok(store.all("jobRole").filter { it.str("store").isBlank() || it.str("store") == req.str("store") }.toJson())
    }
    route("/api/workforce/job_role/", "setup") { ok(store.all("jobRole").filter { it.str("store").isBlank() }.toJson()) }
}
