package com.seldaro.business.feature.attendance.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.attendance.model.Attendance
import com.seldaro.core.feature.attendance.model.AttendanceStatus
import com.seldaro.core.feature.attendance.network.AttendanceNetwork
import com.seldaro.core.feature.attendance.network.AttendanceStatsRequest
import com.seldaro.core.feature.attendance.network.BulkMarkAttendanceRequest
import com.seldaro.core.feature.attendance.network.CheckInRequest
import com.seldaro.core.feature.attendance.network.CheckOutRequest
import com.seldaro.core.feature.attendance.network.CreateAttendanceRequest
import com.seldaro.core.feature.attendance.network.RegularizeAttendanceRequest
import com.seldaro.core.feature.attendance.network.RetrieveAttendanceRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Attendance list, month calendar, stats, loading and error state for the business side. It is a
 * Koin single, so every caller of shared() shares these flows.
 */
class AttendanceViewModel : AppViewModel() {

    companion object {
        fun shared(): AttendanceViewModel {
            return SeldaroKoin.get<AttendanceViewModel>()
        }
        /**
         * At most this many rows are requested per month, so a larger month is summarised from a
         * partial set.
         */
        private const val MONTH_FETCH_LIMIT = 500

        /**
         * Groups rows by attendanceDate and skips blank dates. Example: PRESENT, WORK_FROM_HOME,
         * LATE and one unlisted status on one date give present 2, late 1, total 4.
         */
        fun buildMonthCalendar(rows: List<Attendance>): Map<String, DaySummary> {
            if (rows.isEmpty()) return emptyMap()
            val grouped = rows.groupBy { it.attendanceDate }
            val out = HashMap<String, DaySummary>(grouped.size)
            for ((date, list) in grouped) {
                if (date.isBlank()) continue
                var present = 0; var absent = 0; var late = 0; var halfDay = 0; var onLeave = 0
                for (a in list) {
                    when (a.status) {
                        AttendanceStatus.PRESENT, AttendanceStatus.WORK_FROM_HOME, AttendanceStatus.ON_DUTY -> present++
                        AttendanceStatus.ABSENT -> absent++
                        AttendanceStatus.LATE -> late++
                        AttendanceStatus.HALF_DAY -> halfDay++
                        AttendanceStatus.ON_LEAVE, AttendanceStatus.HOLIDAY, AttendanceStatus.WEEK_OFF -> onLeave++
                        else -> {}
                    }
                }
                out[date] = DaySummary(
                    date,
                    present = present,
                    absent = absent,
                    late = late,
                    halfDay = halfDay,
                    onLeave = onLeave,
                    total = list.size,
                )
            }
            return out
        }
    }

    // ──────────────────────────── State ────────────────────────────
    internal val attendanceNetwork = AttendanceNetwork.shared()

    /**
     * Internal and mutable so the closures in this module can emit new state.
     */
    internal val _allAttendance = MutableStateFlow<List<Attendance>>(emptyList())
    val allAttendance: StateFlow<List<Attendance>> = _allAttendance.asStateFlow()

    internal val _monthCalendar = MutableStateFlow<Map<String, DaySummary>>(emptyMap())
    val monthCalendar: StateFlow<Map<String, DaySummary>> = _monthCalendar.asStateFlow()

    internal val _stats = MutableStateFlow<TypedAttendanceStats?>(null)
    val stats: StateFlow<TypedAttendanceStats?> = _stats.asStateFlow()

    private val _isLoadingFlow = MutableStateFlow(false)
    override val isLoading: StateFlow<Boolean> = _isLoadingFlow.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _selectedDate = MutableStateFlow("")
    val selectedDate: StateFlow<String> = _selectedDate.asStateFlow()

    // ──────────────────────────── Loaders ────────────────────────────

    fun loadForBusiness(businessId: String) {
        // Returns the Unit from emitError; no request is sent and loading is not started.
        if (businessId.isBlank()) return emitError("businessId is required")
        val req = RetrieveAttendanceRequest(businessId = businessId)
        runRetrieve(req, "loadForBusiness")
    }

    fun loadForUser(userId: String) {
        if (userId.isBlank()) return emitError("userId is required")
        // businessId is sent as an empty string; only userId is set.
        val req = RetrieveAttendanceRequest(userId = userId, businessId = "")
        runRetrieve(req, "loadForUser")
    }

    fun loadForDate(businessId: String, date: String) {
        if (businessId.isBlank() || date.isBlank()) return emitError("businessId and date are required")
        val req = RetrieveAttendanceRequest(businessId = businessId, date = date)
        runRetrieve(req, "loadForDate")
    }

    fun loadMonthCalendar(businessId: String, yyyyMm: String) {
        // Only the length of yyyyMm is checked, not its yyyy-MM layout.
        if (businessId.isBlank() || yyyyMm.length < 7) return emitError("businessId and yyyyMm are required")
        // The range always runs from day 01 to day 31, whatever the month's length; the server
        // receives it as given.
        val start = "$yyyyMm-01"; val end = "$yyyyMm-31"
        val req = RetrieveAttendanceRequest(
            businessId = businessId,
            startDate = start,
            endDate = end,
            limit = MONTH_FETCH_LIMIT
        )
        startLoad()
        scope.launch {
            // stopLoad runs in the callback before the closure it launches updates the state.
            attendanceNetwork.retrieve(req) { list ->
                stopLoad()
                scope.launch(block = AttendanceViewModelLoadMonthCalendarClosure(this@AttendanceViewModel, list))
            }
        }
    }

    fun loadStats(businessId: String, fromDate: String, toDate: String) {
        if (businessId.isBlank() || fromDate.isBlank() || toDate.isBlank())
            return emitError("businessId, fromDate and toDate are required")
        val req = AttendanceStatsRequest(businessId = businessId,  from = fromDate, to = toDate)
        startLoad()
        scope.launch {
            attendanceNetwork.stats(req) { res ->
                stopLoad()
                scope.launch(block = AttendanceViewModelLoadStatsClosure(this@AttendanceViewModel, res))
            }
        }
    }

    // ──────────────────────────── Mutations ────────────────────────────

    fun mark(
        userId: String,
        businessId: String,
        date: String,
        status: String,
        type: String = "REGULAR",
        notes: String = "",
        callback: (Boolean) -> Unit = {}
    ) {
        if (userId.isBlank() || businessId.isBlank() || date.isBlank() || status.isBlank()) {
            emitError("userId, businessId, date and status are required")
            callback(false)
            return
        }
        val markedBy = AuthHandler.shared().userId
        // The third and fifth positional arguments are sent as empty strings.
        val req = CreateAttendanceRequest(
            userId, businessId, "", date, "",
            status = status, type = type, notes = notes,
            markedBy = markedBy, markedByRole = "MANAGER"
        )
        startLoad()
        scope.launch {
            attendanceNetwork.create(req) { obj ->
                stopLoad()
                if (obj != null) {
                    appendOrReplace(obj)
                    callback(true)
                } else {
                    val message = "mark: create returned null"
                    SeldaroLogger.e("AttendanceViewModel", message)
                    emitError(message)
                    callback(false)
                }
            }
        }
    }

    fun bulkMark(items: List<MarkRequest>, callback: (Boolean) -> Unit = {}) {
        // An empty list reports success with no request and no change to the loading state.
        if (items.isEmpty()) {
            callback(true); return
        }
        val markedBy = AuthHandler.shared().userId
        val records = items.map {
            CreateAttendanceRequest(
                it.userId, it.businessId, "", it.date, "",
                status = it.status, type = it.type, notes = it.notes,
                markedBy = markedBy, markedByRole = "MANAGER"
            )
        }
        val req = BulkMarkAttendanceRequest(records, markedBy, "MANAGER")
        startLoad()
        scope.launch {
            attendanceNetwork.bulkMark(req) { list ->
                stopLoad()
                if (list.isNotEmpty()) {
                    // UNDISPATCHED runs the closure up to its first suspension before
                    // callback(true) is invoked.
                    scope.launch(start = CoroutineStart.UNDISPATCHED, block = AttendanceViewModelBulkMarkClosure(this@AttendanceViewModel, list))
                    callback(true)
                } else {
                    val message = "bulkMark: empty payload"
                    SeldaroLogger.e("AttendanceViewModel", message)
                    emitError(message)
                    callback(false)
                }
            }
        }
    }

    fun checkInSelf(businessId: String, location: String = "", callback: (Boolean) -> Unit = {}) {
        if (businessId.isBlank()) {
            emitError("businessId is required")
            callback(false)
            return
        }
        val req = CheckInRequest(AuthHandler.shared().userId, businessId, "", geoLocation = location)
        startLoad()
        scope.launch {
            attendanceNetwork.checkIn(req) { obj ->
                stopLoad()
                if (obj != null) {
                    appendOrReplace(obj)
                    callback(true)
                } else {
                    val message = "checkInSelf: null payload"
                    SeldaroLogger.e("AttendanceViewModel", message)
                    emitError(message)
                    callback(false)
                }
            }
        }
    }

    fun checkOutSelf(businessId: String, callback: (Boolean) -> Unit = {}) {
        val me = AuthHandler.shared().userId
        // Only the loaded list is searched. The open row is the current user's first row with a
        // check-in and no check-out, and a blank businessId matches any business.
        val open = _allAttendance.value.firstOrNull {
            it.userId == me && (businessId.isBlank() || it.businessId == businessId) && it.checkInTime.isNotBlank() && it.checkOutTime.isBlank()
        }
        // With nothing loaded this fails without any network call.
        if (open == null) {
            val message = "checkOutSelf: no open attendance to close"
            SeldaroLogger.e("AttendanceViewModel", message)
            emitError(message)
            callback(false)
            return
        }
        val req = CheckOutRequest(attendanceId = open.id)
        startLoad()
        scope.launch {
            attendanceNetwork.checkOut(req) { obj ->
                stopLoad()
                if (obj != null) {
                    appendOrReplace(obj)
                    callback(true)
                } else {
                    val message = "checkOutSelf: null payload"
                    SeldaroLogger.e("AttendanceViewModel", message)
                    emitError(message)
                    callback(false)
                }
            }
        }
    }

    fun regularize(attendanceId: String, reason: String, callback: (Boolean) -> Unit = {}) {
        if (attendanceId.isBlank() || reason.isBlank()) {
            emitError("attendanceId and reason are required")
            callback(false); return
        }
        val requestedBy = AuthHandler.shared().userId
        // The times come from the loaded row and are sent as empty strings when that row is not
        // loaded.
        val current = _allAttendance.value.firstOrNull { it.id == attendanceId }
        val req = RegularizeAttendanceRequest(
            attendanceId = attendanceId,
            checkInTime = current?.checkInTime ?: "",
            checkOutTime = current?.checkOutTime ?: "",
            reason = reason, requestedByUserId = requestedBy
        )
        startLoad()
        // The closure makes the network call; startLoad has already run here.
        scope.launch(block = AttendanceViewModelRegularizeClosure(this, req, callback))
    }

    // ──────────────────────────── Utilities ────────────────────────────

    fun selectDate(date: String) {
        // A dispatched launch, so selectedDate changes after this function returns.
        scope.launch { _selectedDate.emit(date) }
    }

    fun clearError() {
        scope.launch { _error.emit(null) }
    }

    // ──────────────────────────── Internals ────────────────────────────

    private fun runRetrieve(req: RetrieveAttendanceRequest, tag: String) {
        startLoad()
        scope.launch {
            attendanceNetwork.retrieve(req) { list ->
                stopLoad()
                if (list.isEmpty()) SeldaroLogger.d("AttendanceViewModel", "$tag: empty result")
                scope.launch(block = AttendanceViewModelRunRetrieveClosure(this@AttendanceViewModel, list))
            }
        }
    }

    internal fun appendOrReplace(obj: Attendance) {
        // MutableStateFlow.emit never suspends, so with UNDISPATCHED the whole update runs before
        // this function returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val list = _allAttendance.value.toMutableList()
            // A blank id never matches, so rows without an id are always added, never replaced.
            val idx = list.indexOfFirst { it.id == obj.id && obj.id.isNotBlank() }
            // New rows go to the front of the list; the month calendar is then rebuilt from the
            // whole list.
            if (idx >= 0) list[idx] = obj else list.add(0, obj)
            _allAttendance.emit(list)
            _monthCalendar.emit(buildMonthCalendar(list))
        }
    }

    /**
     * Sets this class's isLoading flag and also calls AppViewModel's startLoading().
     */
    private fun startLoad() {
        // A dispatched launch, so isLoading turns true only after this function returns.
        scope.launch { _isLoadingFlow.emit(true) }
        startLoading()
    }
    internal fun stopLoad() {
        scope.launch { _isLoadingFlow.emit(false) }
        stopLoading()
    }
    internal fun emitError(msg: String) {
        // UNDISPATCHED sets the error before the caller goes on, for example before
        // callback(false) in mark.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { _error.emit(msg) }
    }
}
