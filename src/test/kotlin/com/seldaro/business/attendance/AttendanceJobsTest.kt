/*
 * Exercises the attendance view model and handler against the stub server, which each test seeds
 * through server.store and reads back with stored(). View-model loaders run asynchronously, so
 * tests poll with eventually, while mark-style calls report through a callback that await turns
 * into a value. After each call the tests check the view model's list, calendar, stats and error
 * state, and the handler's suspend jobs run under runBlocking and return Result values. The last
 * test checks the pure rules: how statuses fold into a day summary, how ISO dates map to weekdays
 * and how a shift's working days are parsed.
 */
package com.seldaro.business.attendance

import com.seldaro.business.StubbedTest
import com.seldaro.business.feature.attendance.handler.AttendanceHandler
import com.seldaro.business.feature.attendance.viewModel.AttendanceViewModel
import com.seldaro.business.feature.attendance.viewModel.DaySummary
import com.seldaro.business.feature.attendance.viewModel.MarkRequest
import com.seldaro.business.feature.attendance.viewModel.TypedAttendanceStats
import com.seldaro.business.feature.employee.repository.EmployeeRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.attendance.model.Attendance
import com.seldaro.core.feature.attendance.model.AttendanceStatus.*
import com.seldaro.core.feature.attendance.model.Shift
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.stub.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AttendanceJobsTest : StubbedTest() {
    private val vm by lazy { AttendanceViewModel.shared() }
    private val handler by lazy { AttendanceHandler.shared() }

    /**
     * Inserts one raw attendance document with all four fields as JSON strings, so the status goes
     * in as the enum name, e.g. "WORK_FROM_HOME".
     */
    private fun seed(userId: String, businessId: String, date: String, status: String) =
        server.store.insert("attendance", JsonObject(mapOf("userId" to userId, "businessId" to businessId,
            "attendanceDate" to date, "status" to status).mapValues { JsonPrimitive(it.value) }))

    /**
     * Six rows: five in b1 over three dates (2025-03-03 has u1, u2 and u3; 2025-03-04 and
     * 2025-04-01 have u1) and one in b2. That gives u1 four rows overall and b1 four rows in
     * March.
     */
    private fun seedMarch() {
        seed("u1", "b1", "2025-03-03", "PRESENT"); seed("u2", "b1", "2025-03-03", "WORK_FROM_HOME")
        seed("u3", "b1", "2025-03-03", "HOLIDAY"); seed("u1", "b1", "2025-03-04", "ABSENT")
        seed("u1", "b1", "2025-04-01", "PRESENT"); seed("u1", "b2", "2025-03-03", "ON_DUTY")
    }

    private fun stored() = server.store.all("attendance")

    @Test
    fun loadersFillRowsAndCalendar() {
        seedMarch()
        vm.loadForBusiness("b1")
        // The b2 row is left out, so five of the six seeded rows arrive.
        eventually { vm.allAttendance.value.size == 5 }
        assertEquals(5, AttendanceViewModel.shared().allAttendance.value.size)
        assertTrue(vm.allAttendance.value.all { it.businessId == "b1" })
        // The calendar is built from whatever rows were loaded, so April's date sits beside
        // March's.
        assertEquals(setOf("2025-03-03", "2025-03-04", "2025-04-01"), vm.monthCalendar.value.keys)
        vm.loadForUser("u1")
        // Loading by user replaces the list with u1's four rows, including the one in b2.
        eventually { vm.allAttendance.value.size == 4 && vm.allAttendance.value.all { it.userId == "u1" } }
        vm.loadForDate("b1", "2025-03-03")
        eventually { vm.allAttendance.value.map { it.userId }.toSet() == setOf("u1", "u2", "u3") }
        // Traced: PRESENT and WORK_FROM_HOME make the first count 2, HOLIDAY makes the fifth count
        // 1, and the last field is the total of 3.
        assertEquals(DaySummary("2025-03-03", 2, 0, 0, 0, 1, 3), vm.monthCalendar.value["2025-03-03"])
    }

    @Test
    fun blankIdsGiveErrorAndSendNothing() {
        seedMarch()
        vm.loadForBusiness("")
        // An empty id sets the error message instead of loading.
        eventually { vm.error.value == "businessId is required" }
        vm.loadForUser(" ")
        // A space-only id counts as blank too.
        eventually { vm.error.value == "userId is required" }
        vm.loadForDate("b1", "")
        eventually { vm.error.value == "businessId and date are required" }
        // Gives any request that might have been sent time to return before checking that the list
        // stayed empty.
        Thread.sleep(200)
        assertTrue(vm.allAttendance.value.isEmpty())
    }

    @Test
    fun monthCalendarHasOneSummaryPerDate() {
        seedMarch()
        // Only the March rows of b1 are summarised, so the April row and the b2 row are dropped.
        vm.loadMonthCalendar("b1", "2025-03")
        eventually { vm.monthCalendar.value.isNotEmpty() }
        // The single ABSENT on 2025-03-04 gives an absent count of 1 and a total of 1.
        assertEquals(
            mapOf("2025-03-03" to DaySummary("2025-03-03", 2, 0, 0, 0, 1, 3), "2025-03-04" to DaySummary("2025-03-04", 0, 1, 0, 0, 0, 1)),
            vm.monthCalendar.value,
        )
    }

    @Test
    fun statsComeFromServer() {
        seedMarch()
        vm.loadStats("b1", "2025-03-01", "2025-03-31")
        eventually { vm.stats.value != null }
        // The four March rows of b1 give present 2 (PRESENT and WORK_FROM_HOME), absent 1 and
        // onLeave 1 (HOLIDAY), for a total of 4.
        assertEquals(TypedAttendanceStats(present = 2, absent = 1, late = 0, halfDay = 0, onLeave = 1, total = 4), vm.stats.value)
    }

    @Test
    fun markCreatesRow() {
        // mark reports success through its callback, and the new row goes straight into the list
        // and calendar with no reload.
        assertTrue(await { cb -> vm.mark("u1", "b1", "2025-03-03", "LATE", notes = "bus", callback = cb) })
        val row = vm.allAttendance.value.single()
        assertEquals(listOf("u1", "b1", "2025-03-03", "bus"), listOf(row.userId, row.businessId, row.attendanceDate, row.notes))
        // The status string is stored as the LATE enum value.
        assertEquals(LATE, row.status)
        assertEquals(1, vm.monthCalendar.value["2025-03-03"]?.late)
        // The list row carries the id the server gave the stored document.
        assertEquals(row.id, stored().single().str("id"))
        // A blank status fails the call and sets one message naming all four required fields.
        assertFalse(await { cb -> vm.mark("u1", "b1", "2025-03-03", "", callback = cb) })
        assertEquals("userId, businessId, date and status are required", vm.error.value)
    }

    @Test
    fun bulkMarkCreatesAllRows() {
        // Two requests, for u1 and u2, that share the business, third argument, date and status.
        val items = listOf("u1", "u2").map { MarkRequest(it, "b1", "store-1", "2025-03-03", "PRESENT") }
        assertTrue(await { cb -> vm.bulkMark(items, cb) })
        assertEquals(setOf("u1", "u2"), vm.allAttendance.value.map { it.userId }.toSet())
        // No shift is given, so shiftId stays empty.
        assertTrue(vm.allAttendance.value.all { it.shiftId == "" && it.status == PRESENT })
        assertEquals(2, vm.monthCalendar.value["2025-03-03"]?.present)
        // An empty batch still succeeds and stores nothing, so the server keeps two rows.
        assertTrue(await { cb -> vm.bulkMark(emptyList(), cb) })
        assertEquals(2, stored().size)
    }

    @Test
    fun checkInThenCheckOutSelf() {
        // Check-out before any check-in finds no open row to close and fails.
        assertFalse(await { cb -> vm.checkOutSelf("b1", cb) })
        assertEquals("checkOutSelf: no open attendance to close", vm.error.value)
        assertTrue(await { cb -> vm.checkInSelf("b1", callback = cb) })
        val opened = vm.allAttendance.value.single()
        // Check-in uses the signed-in user's id and today's local date.
        assertEquals(listOf("user-asha", LocalDate.now().toString()), listOf(opened.userId, opened.attendanceDate))
        assertTrue(opened.checkInTime.isNotBlank())
        assertTrue(await { cb -> vm.checkOutSelf("b1", cb) })
        val closed = vm.allAttendance.value.single()
        // Check-out updates the same row rather than adding one, so the list still holds one
        // entry.
        assertEquals(opened.id, closed.id)
        assertTrue(closed.checkOutTime.isNotBlank())
    }

    @Test
    fun regularizeReplacesRow() {
        seed("u1", "b1", "2025-03-03", "ABSENT")
        vm.loadForBusiness("b1")
        eventually { vm.allAttendance.value.isNotEmpty() }
        // The server-assigned id of the only loaded row.
        val id = vm.allAttendance.value.single().id
        // The reason replaces the row's notes both in the list and on the server.
        assertTrue(await { cb -> vm.regularize(id, "forgot to check in", cb) })
        assertEquals("forgot to check in", vm.allAttendance.value.single().notes)
        assertEquals("forgot to check in", stored().single().str("notes"))
        // A space-only reason is rejected.
        assertFalse(await { cb -> vm.regularize(id, " ", cb) })
        assertEquals("attendanceId and reason are required", vm.error.value)
    }

    @Test
    fun selectDateAndClearError() {
        vm.selectDate("2025-03-03")
        eventually { vm.selectedDate.value == "2025-03-03" }
        vm.loadForBusiness("")
        eventually { vm.error.value != null }
        vm.clearError()
        eventually { vm.error.value == null }
    }

    @Test
    fun markAllPresentMarksEachUser() = runBlocking {
        assertTrue(handler.markAllPresent("b1", "2025-03-03", listOf("u1", "u2")).isSuccess)
        assertEquals(setOf("u1", "u2"), stored().map { it.str("userId") }.toSet())
        // Each row records the signed-in user's id as markedBy.
        assertTrue(stored().all { it.str("status") == "PRESENT" && it.str("markedBy") == "user-asha" })
        // A blank business id or a blank date fails and stores no rows.
        assertTrue(handler.markAllPresent("", "2025-03-03", listOf("u1")).isFailure)
        assertTrue(handler.markAllPresent("b1", "", listOf("u1")).isFailure)
        // An empty user list succeeds and adds nothing, so only the two earlier rows remain.
        assertTrue(handler.markAllPresent("b1", "2025-03-04", emptyList()).isSuccess)
        assertEquals(2, stored().size)
    }

    @Test
    fun markAttendanceFromShiftCreatesPendingRows() = runBlocking {
        val repo = SeldaroKoin.get<EmployeeRepository>()
        // Three employees of seed-business-1. e3 never gets a row on either date checked below.
        val staff = listOf("e1" to "seed-shift-weekday", "e2" to "seed-shift-weekend", "e3" to "no-shift")
            .map { (user, shift) -> Employee(employeeUserId = user, businessId = "seed-business-1", shiftId = shift) }
        // No employees have been emitted yet, so nothing is created and the count is 0.
        assertEquals(0, handler.markAttendanceFromShift("seed-business-1", "2025-03-03").getOrThrow())
        // Feeds employees to the repository directly, because this test puts no employee rows on
        // the server.
        repo.emitAllEmployees(ArrayList(staff))
        // 2025-03-03 is a Monday (weekday 1). Only e1 gets a row, which is PENDING and carries its
        // shift id.
        assertEquals(1, handler.markAttendanceFromShift("seed-business-1", "2025-03-03").getOrThrow())
        val row = stored().single()
        assertEquals(listOf("e1", "PENDING", "seed-shift-weekday"), listOf(row.str("userId"), row.str("status"), row.str("shiftId")))
        // 2025-03-08 is a Saturday (weekday 6). Exactly one row is created, and it is e2's.
        assertEquals(1, handler.markAttendanceFromShift("seed-business-1", "2025-03-08").getOrThrow())
        assertEquals("e2", stored().last().str("userId"))
        // An unpadded month fails the ISO date parse, so the call returns a failure.
        assertTrue(handler.markAttendanceFromShift("seed-business-1", "2025-3-03").isFailure)
        // None of the emitted employees belong to this business, so nothing is created.
        assertEquals(0, handler.markAttendanceFromShift("seed-business-3", "2025-03-03").getOrThrow())
    }

    @Test
    fun rules() {
        fun row(date: String, vararg statuses: com.seldaro.core.feature.attendance.model.AttendanceStatus) =
            statuses.map { Attendance(attendanceDate = date, status = it) }
        // Statuses fold like this: PRESENT, WORK_FROM_HOME and ON_DUTY count as present; ABSENT,
        // LATE and HALF_DAY each have their own count; ON_LEAVE, HOLIDAY and WEEK_OFF share the
        // fifth count; PENDING counts only in the total. The row with a blank date is left out of
        // the map.
        val calendar = AttendanceViewModel.buildMonthCalendar(
            row("d1", PRESENT, WORK_FROM_HOME, ON_DUTY, ABSENT, LATE, HALF_DAY) +
                row("d2", ON_LEAVE, HOLIDAY, WEEK_OFF, PENDING) + row("", PRESENT),
        )
        assertEquals(mapOf("d1" to DaySummary("d1", 3, 1, 1, 1, 0, 6), "d2" to DaySummary("d2", 0, 0, 0, 0, 3, 4)), calendar)
        assertTrue(AttendanceViewModel.buildMonthCalendar(emptyList()).isEmpty())

        // Weekdays run from Monday as 1 to Sunday as 7, as 2024-01-01 (a Monday) and 2025-03-09 (a
        // Sunday) show. The leap days 2000-02-29 and 2024-02-29 are valid.
        val known = mapOf("2024-01-01" to 1, "2000-02-29" to 2, "2024-02-29" to 4, "2025-03-07" to 5, "2025-03-08" to 6, "2025-03-09" to 7, "1999-12-31" to 5)
        known.forEach { (date, day) -> assertEquals(day, AttendanceHandler.weekdayFromIsoDate(date), date) }
        // Only strict yyyy-MM-dd passes, so each of these is rejected: a single-digit month, other
        // separators, letters, month 13, day 32 and trailing text.
        listOf("", "2024-1-01", "2024/01/01", "abcd-01-01", "2024-13-01", "2024-01-32", "2024-01-01T").forEach {
            assertNull(AttendanceHandler.weekdayFromIsoDate(it), it)
        }

        // workingDays is a comma list whose spaces are ignored, so "1, 2,5" gives days 1, 2 and 5.
        val shift = Shift(workingDays = "1, 2,5")
        assertTrue(AttendanceHandler.shiftIncludesWeekday(shift, 2))
        assertTrue(AttendanceHandler.shiftIncludesWeekday(shift, 5))
        assertFalse(AttendanceHandler.shiftIncludesWeekday(shift, 3))
        // An empty list includes no weekday.
        assertFalse(AttendanceHandler.shiftIncludesWeekday(Shift(workingDays = ""), 1))
    }
}
