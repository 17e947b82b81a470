/*
 * Creates attendance rows in bulk for a business and date through the attendance network. One path
 * writes PRESENT rows for given user ids under a MANAGER actor. The other writes PENDING rows
 * under a SYSTEM actor for each employee whose shift covers the date's weekday. Both paths build a
 * list of CreateAttendanceRequest, wrap it in one BulkMarkAttendanceRequest, and await the
 * callback-based network call through a suspending bridge. The shift path first fetches shifts,
 * decodes the date to an ISO weekday in the companion, reads employees from a Koin-provided
 * EmployeeRepository and filters them, and both report through Result.
 */
package com.seldaro.business.feature.attendance.handler

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.employee.repository.EmployeeRepository
import com.seldaro.core.feature.attendance.model.Attendance
import com.seldaro.core.feature.attendance.model.Shift
import com.seldaro.core.feature.attendance.network.AttendanceNetwork
import com.seldaro.core.feature.attendance.network.BulkMarkAttendanceRequest
import com.seldaro.core.feature.attendance.network.CreateAttendanceRequest
import com.seldaro.core.feature.attendance.network.RetrieveShiftRequest
import com.seldaro.core.feature.attendance.network.ShiftNetwork
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException
import org.koin.mp.KoinPlatform

/**
 * Business-side façade for batch attendance entry. Bulk-marks attendance for a
 * set of user ids on one date, tagging each row with the actor id and role.
 */
class AttendanceHandler {

    companion object {
        /**
         * Resolves the instance from Koin's root scope, so Koin must already be started with an
         * AttendanceHandler definition when this is called.
         */
        fun shared(): AttendanceHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

        /**
         * Decodes an ISO-8601 date ("yyyy-MM-dd") to Mon=1..Sun=7 (ISO convention)
         * using Zeller's congruence.
         */
        internal fun weekdayFromIsoDate(date: String): Int? {
            // Only the fixed shape of four digits, dash, two digits, dash, two digits gets past
            // these checks; any other length, separator or non-numeric part yields null rather
            // than an exception.
            if (date.length != 10 || date[4] != '-' || date[7] != '-') return null
            val year = date.substring(0, 4).toIntOrNull() ?: return null
            val month = date.substring(5, 7).toIntOrNull() ?: return null
            val day = date.substring(8, 10).toIntOrNull() ?: return null
            // A month or day outside these ranges returns null.
            if (month !in 1..12 || day !in 1..31) return null
            // Zeller's (Gregorian). Returns 1 = Mon .. 7 = Sun.
            val y = if (month < 3) year - 1 else year
            // January and February count as months 13 and 14 of the previous year, as Zeller's
            // formula requires; k is the year within its century and j is the century.
            val m = if (month < 3) month + 12 else month
            val k = y % 100
            val j = y / 100
            val h = (day + (13 * (m + 1)) / 5 + k + k / 4 + j / 4 + 5 * j) % 7
            // Zeller: 0 = Sat, 1 = Sun, ..., 6 = Fri. Map to 1 = Mon .. 7 = Sun.
            return when (h) {
                // Example: h = 0 (Saturday) maps to 6, h = 1 (Sunday) maps to 7, and h = 2
                // (Monday) falls to the else branch, giving 1.
                0 -> 6; 1 -> 7
                else -> h - 1
            }
        }

        /**
         * Reads workingDays as comma-separated ISO weekday numbers. For example, "1, 3,5" with
         * weekday 3 matches because each part is trimmed. A non-numeric part never matches, and a
         * blank string means no days.
         */
        internal fun shiftIncludesWeekday(shift: Shift, weekday: Int): Boolean {
            val wd = shift.workingDays
            if (wd.isBlank()) return false
            return wd.splitToSequence(',').any { it.trim().toIntOrNull() == weekday }
        }
    }

    /**
     * Both network clients are resolved once, when the handler is constructed, and are reused for
     * every call.
     */
    private val attendanceNetwork: AttendanceNetwork = AttendanceNetwork.shared()
    private val shiftNetwork: ShiftNetwork = ShiftNetwork.shared()

    suspend fun markAllPresent(
        businessId: String,
        date: String,
        userIds: List<String>,
    ): Result<Unit> {
        if (businessId.isBlank()) return Result.failure(IllegalArgumentException("businessId is required"))
        if (date.isBlank()) return Result.failure(IllegalArgumentException("date is required"))
        // An empty id list succeeds without any network call.
        if (userIds.isEmpty()) return Result.success(Unit)

        // The signed-in user's id is recorded both on each row and as the bulk request's actor.
        val actorId = AuthHandler.shared().userId
        val creates = userIds.map { uid ->
            CreateAttendanceRequest(
                userId = uid,
                businessId = businessId,
                shiftId = "",
                date = date,
                "",
                status = "PRESENT",
                markedBy = actorId,
                markedByRole = "MANAGER",
            )
        }
        val request = BulkMarkAttendanceRequest(
            createRequests = creates,
            actorId = actorId,
            actorRole = "MANAGER",
        )
        return runCatching {
            val rows = bulkMarkSuspend(request)
            // An empty server response becomes an IllegalStateException, which runCatching reports
            // as a failure instead of a success.
            check(rows.isNotEmpty()) { "markAllPresent: server returned empty payload" }
        }
    }

    /**
     * Seeds the day's attendance by bulk-inserting a row per employee whose
     * assigned shift covers [date]. Employees come from
     * [EmployeeRepository.allEmployee]; the server is not asked for employees.
     *
     * If the in-memory repository is empty, this logs a hint and returns 0.
     */
    suspend fun markAttendanceFromShift(businessId: String, date: String): Result<Int> {
        if (businessId.isBlank()) return Result.failure(IllegalArgumentException("businessId is required"))
        if (date.isBlank()) return Result.failure(IllegalArgumentException("date is required"))

        // The weekday is computed before any network call, so a malformed date fails fast without
        // fetching shifts.
        val weekday = weekdayFromIsoDate(date)
            ?: return Result.failure(IllegalArgumentException("invalid date: $date"))

        return runCatching {
            val shifts = retrieveShiftsSuspend(
                RetrieveShiftRequest(businessId = businessId),
            )
            if (shifts.isEmpty()) {
                SeldaroLogger.d("AttendanceHandler", "markAttendanceFromShift: no shifts for $businessId")
                // Because runCatching is inline, this return exits markAttendanceFromShift itself,
                // so the result is success(0) and is not wrapped again.
                return Result.success(0)
            }
            val shiftsById = shifts.associateBy { it.id }

            // A missing Koin instance, no EmployeeRepository definition, or a failure creating the
            // repository all become null here. A null repository is then treated like an empty
            // one.
            val employeeRepo: EmployeeRepository? = try {
                KoinPlatform.getKoinOrNull()
                    ?.scopeRegistry
                    ?.rootScope
                    ?.getOrNull<EmployeeRepository>()
            } catch (_: NoDefinitionFoundException) {
                null
            } catch (_: InstanceCreationException) {
                null
            }
            val employees = employeeRepo?.allEmployee?.value ?: ArrayList()
            if (employees.isEmpty()) {
                SeldaroLogger.d(
                    "AttendanceHandler",
                    "markAttendanceFromShift: employee repo is empty; prime it first",
                )
                return Result.success(0)
            }

            val actorId = AuthHandler.shared().userId
            // Employees whose shiftId matches no fetched shift, or whose shift does not include
            // the date's weekday, get no row.
            val creates = employees.mapNotNull { employee ->
                val shift = shiftsById[employee.shiftId] ?: return@mapNotNull null
                if (!shiftIncludesWeekday(shift, weekday)) return@mapNotNull null
                CreateAttendanceRequest(
                    userId = employee.employeeUserId,
                    businessId = businessId,
                    shiftId = shift.id,
                    date = date,
                    "",
                    status = "PENDING",
                    markedBy = actorId,
                    markedByRole = "SYSTEM",
                )
            }
            if (creates.isEmpty()) return Result.success(0)

            val request = BulkMarkAttendanceRequest(
                createRequests = creates,
                actorId = actorId,
                actorRole = "SYSTEM",
            )
            val rows = bulkMarkSuspend(request)
            // The count reported is the number of rows the server returned, not the number of
            // requests sent.
            rows.size
        }
    }

    /**
     * Bridges the callback-based bulkMark into a suspend call: the coroutine stays suspended until
     * the continuation handed to the resume closure is resumed. The network call runs in a fresh
     * scope on Dispatchers.Default that is not a child of the caller, with the SeldaroScope
     * exception handler in its context.
     */
    private suspend fun bulkMarkSuspend(request: BulkMarkAttendanceRequest): List<Attendance> =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(AttendanceHandlerBulkMarkSuspendCancelClosure)
            CoroutineScope(
                Dispatchers.Default + SeldaroScope.loggingExceptionHandler("AttendanceHandler"),
            ).launch {
                attendanceNetwork.bulkMark(
                    request,
                    AttendanceHandlerBulkMarkSuspendResumeClosure(cont),
                )
            }
        }

    /**
     * Uses the same bridge as bulkMarkSuspend, here for retrieving the business's shifts through
     * shiftNetwork.
     */
    private suspend fun retrieveShiftsSuspend(
        request: RetrieveShiftRequest,
    ): List<Shift> =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(AttendanceHandlerRetrieveShiftsSuspendCancelClosure)
            CoroutineScope(
                Dispatchers.Default + SeldaroScope.loggingExceptionHandler("AttendanceHandler"),
            ).launch {
                shiftNetwork.retrieve(
                    request,
                    AttendanceHandlerRetrieveShiftsSuspendResumeClosure(cont),
                )
            }
        }
}
