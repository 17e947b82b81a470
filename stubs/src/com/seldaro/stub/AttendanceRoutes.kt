// Stand-in for the Seldaro REST server: the attendance and shift routes. One row per user, business and day:
// marking a day that has a row updates that row.
package com.seldaro.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

private val statsGroups = mapOf(
    "present" to setOf("PRESENT", "WORK_FROM_HOME", "ON_DUTY"),
    "absent" to setOf("ABSENT"),
    "late" to setOf("LATE"),
    "halfDay" to setOf("HALF_DAY"),
    "onLeave" to setOf("ON_LEAVE", "HOLIDAY", "WEEK_OFF"),
)

private fun now() = JsonPrimitive(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString())

private fun JsonObject.dayWithin(from: String, to: String) =
    str("attendanceDate").let { (from.isBlank() || it >= from) && (to.isBlank() || it <= to) }

fun StubServer.attendanceRoutes() {
    val base = "/api/workforce/attendance/"
    fun sameDay(row: JsonObject) = store.all("attendance").firstOrNull { a ->
        listOf("userId", "businessId", "attendanceDate").all { a.str(it) == row.str(it) }
    }
    fun save(row: JsonObject) = sameDay(row)?.let { store.replace("attendance", it.updatedWith(row)) } ?: store.insert("attendance", row)
    fun checked(create: JsonObject) = create.also { listOf("userId", "businessId", "date").forEach { create.required(it) } }
    fun rowOf(create: JsonObject) = create.texts("userId", "businessId", "shiftId", "notes", "checkInTime", "markedBy", "markedByRole").with(
        "attendanceDate" to JsonPrimitive(create.str("date")),
        "status" to JsonPrimitive(create.str("status").uppercase().ifBlank { "PENDING" }),
        "type" to JsonPrimitive(create.str("type").ifBlank { "REGULAR" }),
    )
    route(base, "RETRIEVE_ATTENDANCE") { req ->
        val rows = store.all("attendance").filter {
            it.fits("businessId" to req.str("businessId"), "userId" to req.str("userId"), "attendanceDate" to req.str("date")) &&
                it.dayWithin(req.str("startDate"), req.str("endDate"))
        }.sortedByDescending { it.str("attendanceDate") }
        ok(rows.take(req.num("limit").toInt().takeIf { it > 0 } ?: rows.size).toJson())
    }
    route(base, "ATTENDANCE_STATS") { req ->
        val businessId = req.required("businessId")
        val rows = store.all("attendance").filter { it.str("businessId") == businessId && it.dayWithin(req.str("from"), req.str("to")) }
        ok(buildJsonObject {
            statsGroups.forEach { (key, statuses) -> put(key, rows.count { it.str("status") in statuses }) }
            put("total", rows.size)
        })
    }
    route(base, "CREATE_ATTENDANCE") { req -> ok(save(rowOf(checked(req)))) }
    route(base, "BULK_MARK_ATTENDANCE") { req ->
        val creates = (req["createRequests"] as? JsonArray).orEmpty().map { checked(it.jsonObject) }
            .ifEmpty { throw StubError(400, "missing_field", "Field 'createRequests' is required") }
        ok(creates.map { save(rowOf(it)) }.toJson())
    }
    route(base, "CHECK_IN") { req ->
        val row = req.texts("userId", "businessId", "shiftId", "geoLocation").with(
            "attendanceDate" to JsonPrimitive(LocalDate.now().toString()),
            "status" to JsonPrimitive("PRESENT"),
            "type" to JsonPrimitive("REGULAR"),
        )
        row.required("userId")
        row.required("businessId")
        val opened = sameDay(row)?.str("checkInTime").orEmpty().isNotBlank()
        ok(save(if (opened) row else row.with("checkInTime" to now())))
    }
    route(base, "CHECK_OUT") { req ->
        val row = store.require("attendance", req.required("attendanceId"), "attendance")
        ok(store.replace("attendance", row.with("checkOutTime" to now())))
    }
    route(base, "REGULARIZE_ATTENDANCE") { req ->
        val row = store.require("attendance", req.required("attendanceId"), "attendance")
        val reason = req.required("reason")
        ok(store.replace("attendance", row.updatedWith(req.texts("checkInTime", "checkOutTime")).with(
            "notes" to JsonPrimitive(reason),
            "regularizedBy" to JsonPrimitive(req.str("requestedByUserId")),
        )))
    }
    route("/api/workforce/shift/", "RETRIEVE_SHIFT") { req ->
        val businessId = req.required("businessId")
        ok(store.all("shift").filter { it.str("businessId") == businessId }.toJson())
    }
}
