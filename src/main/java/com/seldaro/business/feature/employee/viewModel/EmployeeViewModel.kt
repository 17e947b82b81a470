/*
 * Exposes the employee, profile, attendance, search and job-role state held by the Koin-provided
 * EmployeeRepository and turns screen actions into repository updates, local table reads and
 * network requests. Each retrieval first loads cached rows from the local tables, then starts
 * loading and launches a closure object on scope that receives the request and this view model.
 * Field edits copy the current editEmployee, pass the copy through preserveBase with the previous
 * value, and store the result. updateEmployee then sends that edited value. Search stores the
 * query and re-filters the employees read from the local table.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.business.feature.employee.handler.EmployeeHandler
import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.business.feature.employee.repository.EmployeeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeAttendance
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchJobRoleRequest
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.employee.EmployeeDatabaseTable
import com.seldaro.storage.table.job_role.JobRoleDatabaseTable
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class EmployeeViewModel : AppViewModel() {

    /**
     * Resolved from Koin when the view model is built; every public state property below reads
     * from this instance.
     */
    val repository: EmployeeRepository = KoinPlatform.getKoin().get()
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get()
    /**
     * Custom getters rather than stored copies, so each access returns whatever the repository
     * currently holds.
     */
    val allEmployee get() = repository.allEmployee
    val employee get() = repository.employee
    val newEmployee get() = repository.newEmployee
    val editEmployee get() = repository.editEmployee
    val profile get() = repository.profile
    val allEmployeeAttendance get() = repository.allEmployeeAttendance
    val employeeAttendanceData get() = repository.employeeAttendanceData
    val searchQuery get() = repository.searchQuery
    val allJobRole get() = repository.allJobRole

    // MARK: - Actions

    override fun changeSearchQuery(value: String) {
        // The query is emitted in a coroutine while performSearch starts at once, so filtering
        // does not wait for the emission to finish.
        scope.launch {
            repository.emitSearchQuery(value)
        }
        performSearch(value)
    }

    fun selectEmployee(employee: Employee) {
        repository.selectEmployee(employee)
    }

    fun editEmployee(employee: Employee?) {
        // A null employee leaves the current edit state unchanged.
        if (employee != null) {
            repository.setEditEmployee(employee)
        }
    }

    // MARK: - Local Filtering

    override fun performSearch(value: String) {
        scope.launch {
            val handler = EmployeeHandler.shared()
            // Filtering reads the local employee table for myBusinessId, not the network; a null
            // source is treated as an empty list.
            EmployeeDatabaseTable().retrieveForBusiness(BusinessHandler.shared().myBusinessId) { source ->
                val result = handler.filterBySearchQuery(source ?: arrayListOf(), value) as ArrayList<Employee>
                // The filtered list replaces allEmployee, so later reads of allEmployee see only
                // the matching rows until the next load.
                scope.launch { repository.emitAllEmployees(result) }
            }
        }
    }

    // MARK: - Edit Field Updates

    fun editEmployeeJobRoleType(id: String, value: String) {
        val current = repository.editEmployee.value
        // Only the job type id and name change; every other field is carried over from the current
        // edit value.
        val updated = current.copy(jobTypeId = id, jobTypeName = value)
        repository.setEditEmployee(preserveBase(updated, current))
    }

    fun updateProfileJobRole(id: String, name: String) {
        scope.launch {
            val current = repository.profile.value
            // If no profile is loaded, null is emitted again instead of building one.
            val updated = if (current == null) null else preserveBase(current.copy(jobTypeId = id, jobTypeName = name), current)
            repository.emitProfile(updated)
        }
    }

    // MARK: - Retrieval

    fun retrieveForBusiness() {
        // Cached rows are requested before the network call so the list can fill while loading is
        // shown.
        loadFromStorage()
        startLoading()
        val request = FetchBusinessEmployeeRequest(
            business = BusinessHandler.shared().repository.myBusiness.value.id,
            store = storeRepository.selectedStore.value.id,
            keyword = "",
        )
        scope.launch(block = EmployeeViewModelRetrieveForBusinessClosure(request, this))
    }

    fun retrieve() {
        loadFromStorage()
        val handler = AuthHandler.shared()
        // When the user is not logged in, only the storage load runs and no loading state is
        // started.
        if (handler.isLoggedIn()) {
            startLoading()
            val request = FetchEmployeeRequest(
                user = AuthHandler.shared().userId,
                keyword = "",
            )
            scope.launch(block = EmployeeViewModelRetrieveClosure(request, this))
        }
    }

    // MARK: - Create Employee

    fun createNew(employee: Employee) {
        // Only employeeUserId and the job type are taken from the employee; business, store and
        // creator come from the current session.
        val request = CreateEmployeeRequest(
            createdBy = AuthHandler.shared().userId,
            business = BusinessHandler.shared().repository.myBusiness.value.id,
            store = storeRepository.selectedStore.value.id,
            employeeUserId = employee.employeeUserId,
            jobTypeId = employee.jobTypeId,
            jobTypeName = employee.jobTypeName,
        )
        scope.launch {
            // startLoading runs inside the coroutine, so it happens after the request is built and
            // just before the network call.
            startLoading()
            EmployeeNetwork.shared().createEmployee(request) { data ->
                stopLoading()
                // stopLoading has already run at this point, so a null data or payload still
                // clears the loading state.
                val payload = data?.payload
                if (payload == null) {
                    SeldaroLogger.e("EmployeeViewModel", "createNew: null payload in response")
                    // On a missing payload the method only logs; nothing is emitted and no closure
                    // is launched.
                    return@createEmployee
                }
                scope.launch(block = EmployeeViewModelCreateNewClosure(this@EmployeeViewModel, payload))
            }
        }
    }

    fun insert(employee: Employee) {
        // Writes straight to the local table; the repository lists are not updated here.
        EmployeeDatabaseTable().insert(employee)
    }

    // MARK: - Add Employee (by user)

    fun findUser(dialCode: String, mobile: String, callBack: (SeldaroUser?) -> Unit) {
        startLoading()
        val request = FindUserRequest(
            email = "",
            phone = mobile,
            dialCode = dialCode,
        )
        scope.launch(block = EmployeeViewModelFindUserClosure(request, this, callBack))
    }

    fun addEmployee(employee: SeldaroUser, callBack: (Boolean) -> Unit) {
        startLoading()
        // The found user's id becomes employeeUserId, and the job type is taken from the user
        // record.
        val request = CreateEmployeeRequest(
            createdBy = AuthHandler.shared().userId,
            business = BusinessHandler.shared().repository.myBusiness.value.id,
            store = storeRepository.selectedStore.value.id,
            employeeUserId = employee.id,
            jobTypeId = employee.jobTypeId,
            jobTypeName = employee.jobTypeName,
        )
        scope.launch(block = EmployeeViewModelAddEmployeeClosure(request, this, callBack))
    }

    // MARK: - Update Employee

    fun updateEmployee(callBack: (Boolean) -> Unit) {
        // Sends the edit state as it stands, so the status, salary, shift or job-role edits must
        // be applied before calling this.
        val emp = editEmployee.value
        val request = UpdateEmployeeRequest(
            id = emp.id,
            updatedBy = AuthHandler.shared().userId,
            business = BusinessHandler.shared().repository.myBusiness.value.id,
            store = storeRepository.selectedStore.value.id,
            isDeleted = emp.isDeleted,
            jobTypeId = emp.jobTypeId,
            jobTypeName = emp.jobTypeName,
            employmentStatus = emp.employmentStatus,
            salary = emp.salary,
            shiftId = emp.shiftId,
            null,
        )
        startLoading()
        scope.launch(block = EmployeeViewModelUpdateEmployeeClosure(request, this, callBack))
    }

    // MARK: - Inline Edits

    fun editEmployeeStatus(status: String) {
        val current = repository.editEmployee.value
        repository.setEditEmployee(preserveBase(current.copy(employmentStatus = status), current))
    }

    fun editEmployeeSalary(salary: Double) {
        val current = repository.editEmployee.value
        // The Double is converted with Money.fromDouble before being stored on the edit copy.
        repository.setEditEmployee(preserveBase(current.copy(salary = Money.fromDouble(salary)), current))
    }

    fun editEmployeeShift(shiftId: String) {
        val current = repository.editEmployee.value
        repository.setEditEmployee(preserveBase(current.copy(shiftId = shiftId), current))
    }

    // MARK: - Attendance Management

    fun createNewAttendance(
        employee: Employee,
        isPresent: Boolean,
        date: String,
        hours: Float,
        comment: String,
    ) {
        val attendance = EmployeeAttendance(
            employee = employee.id,
            employeeUserId = employee.employeeUserId,
            isPresent = if (isPresent) 1 else 0,
            totalWorkingHours = hours.toInt(),
            comment = comment,
            date = date,
        )
        scope.launch {
            // The list is copied before appending, so a new list instance is emitted instead of
            // mutating the current value.
            val current = ArrayList(repository.allEmployeeAttendance.value)
            current.add(attendance)
            // The new record is only appended to the repository list; no table or network call is
            // made here.
            repository.emitAllAttendance(current)
        }
    }

    fun insertAttendance(attendance: EmployeeAttendance) {
        scope.launch {
            // The same copy, append and emit steps as createNewAttendance, for a record that is
            // already built.
            val current = ArrayList(repository.allEmployeeAttendance.value)
            current.add(attendance)
            repository.emitAllAttendance(current)
        }
    }

    // MARK: - Job Roles

    fun fetchAllJobRole() {
        jobRoleFromStorage()
        startLoading()
        // Job roles are requested with an empty store value rather than the selected store.
        val request = FetchJobRoleRequest(store = "")
        scope.launch(block = EmployeeViewModelFetchAllJobRoleClosure(request, this))
    }

    internal fun jobRoleFromStorage() {
        // Stored job roles are handed to a closure launched on scope once the table query returns.
        JobRoleDatabaseTable().findAll { data ->
            scope.launch(block = EmployeeViewModelJobRoleFromStorageClosure(this, data))
        }
    }

    // MARK: - Storage Loading

    internal fun loadFromStorage() {
        scope.launch {
            // Loads cached employees for myBusinessId, the same source performSearch filters.
            EmployeeDatabaseTable()
                .retrieveForBusiness(BusinessHandler.shared().myBusinessId) { data ->
                    scope.launch(block = EmployeeViewModelLoadFromStorageClosure(this@EmployeeViewModel, data))
                }
        }
    }
}
