/*
 * Drives EmployeeViewModel, EmployeeHandler, EmployeeNetwork and JobRoleNetwork against
 * server.store and the local employee and job-role tables. It checks that employees, job roles and
 * attendance move from server rows into local storage and into the view model's state. Each test
 * seeds rows with server.store.insert, often after arrangeMyBusiness has picked a business and
 * store, then calls the view model. It waits with eventually for state that settles later, and
 * uses await to turn a callback into a return value. Results are compared in up to three places:
 * the view model's flows, the local table read through stored, and the server row itself.
 */
package com.seldaro.business.employee

import com.seldaro.business.StubbedTest
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.business.feature.employee.handler.EmployeeHandler
import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.business.feature.employee.network.JobRoleNetwork
import com.seldaro.business.feature.employee.viewModel.EmployeeViewModel
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeAttendance
import com.seldaro.core.feature.employee.model.JobRole
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchJobRoleRequest
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdRequest
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.employee.EmployeeDatabaseTable
import com.seldaro.storage.table.job_role.JobRoleDatabaseTable
import com.seldaro.stub.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EmployeeJobsTest : StubbedTest() {
    /**
     * Id given to the selected store in arrangeMyBusiness and the default store of serverEmployee
     * rows, so seeded employees belong to the selected store unless a test passes another.
     */
    private val storeId = "store-main"

    /** My business and selected store, set as a host sets them; returns the business id. */
    private fun arrangeMyBusiness(): String {
        // The server row's generated id is reused for the selected store and for the Business
        // given to setMyBusiness, so all three agree on one business id.
        val id = server.store.insert("business", buildJsonObject { put("name", "Asha Stores"); put("userId", "user-asha") }).str("id")
        // The selected store is saved as BusinessStore JSON under the store-scoped key
        // selected_store; its id is set through apply, outside the constructor call, to storeId.
        UserDefaults.shared().storeScoped("selected_store", AppJson.json.encodeToString(BusinessStore.serializer(), BusinessStore(businessId = id, storeName = "Main").apply { this.id = storeId }))
        BusinessViewModel().setMyBusiness(Business(name = "Asha Stores", userId = "user-asha").apply { this.id = id })
        // Returns only once BusinessHandler reports the new id, so callers start with the business
        // fully set.
        eventually { BusinessHandler.shared().myBusinessId == id }
        return id
    }

    /**
     * Inserts a live employee row (isDeleted 0) and returns the server's copy with its id.
     * jobTypeId is built from the role name, so "Cashier" gives job-role-cashier, the same form as
     * the role ids used elsewhere in these tests.
     */
    private fun serverEmployee(businessId: String, userId: String, role: String, code: String, store: String = storeId): JsonObject =
        server.store.insert("employee", buildJsonObject {
            put("employeeUserId", userId); put("businessId", businessId); put("storeId", store)
            put("jobTypeId", "job-role-${role.lowercase()}"); put("jobTypeName", role); put("employeeCode", code); put("isDeleted", 0)
        })

    /**
     * Reads the local employee table for one business; a null result becomes an empty list so
     * assertions can index it.
     */
    private fun stored(businessId: String): List<Employee> = await { cb -> EmployeeDatabaseTable().retrieveForBusiness(businessId) { cb(it.orEmpty()) } }

    @Test
    fun retrieveForBusinessShowsStoredThenServerEmployees() {
        val business = arrangeMyBusiness()
        // A row that exists only locally, to show stored rows are kept next to those from the
        // server.
        EmployeeDatabaseTable().insert(Employee(businessId = business, employeeCode = "EMP-LOCAL").apply { id = "local-1" })
        val mine = serverEmployee(business, "seed-user-2", "Cashier", "EMP-0001").str("id")
        // Same business but another store, and on the next line another business: neither may
        // appear, so the expected set holds only local-1 and the selected store's row.
        serverEmployee(business, "seed-user-3", "Sales", "EMP-0002", store = "store-other")
        serverEmployee("seed-business-1", "seed-user-1", "Sales", "EMP-0001")
        val vm = EmployeeViewModel()
        vm.retrieveForBusiness()
        eventually { vm.allEmployee.value.map { it.id }.toSet() == setOf("local-1", mine) }
        // The server row has also been written to the local table, user id included.
        assertEquals("seed-user-2", stored(business).single { it.id == mine }.employeeUserId)
    }

    @Test
    fun retrieveStoresTheSignedInUsersEmployeeRecords() {
        // No business is selected here; retrieve is expected to find the record through user-asha
        // alone.
        val record = serverEmployee("seed-business-1", "user-asha", "Manager", "EMP-0007").str("id")
        EmployeeViewModel().retrieve()
        eventually { stored("seed-business-1").any { it.id == record } }
        // single() also checks that only this one record was stored for that business.
        assertEquals("Manager", stored("seed-business-1").single().jobTypeName)
    }

    @Test
    fun hiringFindsTheUserSetsTheRoleAndAddsTheEmployee() {
        val business = arrangeMyBusiness()
        val vm = EmployeeViewModel()
        // findUser takes dial code and number separately; this number resolves to seed-user-2,
        // which is also placed in profile.
        val found = await { cb -> vm.findUser("+91", "9822222222", cb) }
        assertEquals("seed-user-2", found?.id)
        assertEquals("seed-user-2", vm.profile.value?.id)
        // Setting the role changes the job fields of profile; the id check after it shows the user
        // stays the same.
        vm.updateProfileJobRole("job-role-manager", "Manager")
        eventually { vm.profile.value?.jobTypeName == "Manager" }
        assertEquals("seed-user-2", vm.profile.value?.id)
        assertTrue(await { cb -> vm.addEmployee(vm.profile.value!!, cb) })
        val hired = vm.newEmployee.value
        // Both ids are compared as one string, e.g. seed-user-2/job-role-manager, so a failure
        // shows both values.
        assertEquals("seed-user-2/job-role-manager", "${hired.employeeUserId}/${hired.jobTypeId}")
        assertEquals(hired, vm.allEmployee.value.first())
        // The local table holds exactly the hired record for the business.
        assertEquals(listOf(hired.id), stored(business).map { it.id })
    }

    @Test
    fun createNewAppendsTheCreatedEmployee() {
        val business = arrangeMyBusiness()
        val vm = EmployeeViewModel()
        // No businessId or storeId is passed; the check below expects createNew to fill them from
        // the business and store chosen in arrangeMyBusiness.
        vm.createNew(Employee(employeeUserId = "seed-user-3", jobTypeId = "job-role-sales", jobTypeName = "Sales"))
        eventually { vm.allEmployee.value.lastOrNull()?.employeeUserId == "seed-user-3" }
        val created = vm.allEmployee.value.last()
        assertEquals(business to storeId, created.businessId to created.storeId)
        // require reads the server row by id, confirming the job type name reached the server.
        assertEquals("Sales", server.store.require("employee", created.id).str("jobTypeName"))
    }

    @Test
    fun editAndUpdateSavesTheEmployeeEverywhere() {
        val business = arrangeMyBusiness()
        val id = serverEmployee(business, "seed-user-2", "Sales", "EMP-0001").str("id")
        val vm = EmployeeViewModel()
        vm.retrieveForBusiness()
        eventually { vm.allEmployee.value.any { it.id == id } }
        // Loads the listed record into editEmployee; the edit calls below change the value held
        // there.
        vm.editEmployee(vm.allEmployee.value.single { it.id == id })
        vm.editEmployeeStatus("ON_LEAVE")
        // Salary is given in whole units and kept as a minor-unit amount: 1500.5 × 100 = 150050.
        vm.editEmployeeSalary(1500.5)
        vm.editEmployeeShift("shift-morning")
        vm.editEmployeeJobRoleType("job-role-cashier", "Cashier")
        val edit = vm.editEmployee.value
        assertEquals(id, edit.id)
        assertEquals(listOf("ON_LEAVE", "shift-morning", "Cashier"), listOf(edit.employmentStatus, edit.shiftId, edit.jobTypeName))
        assertEquals(150050L, edit.salary.amount)
        // After updateEmployee reports true, the same value is expected in the list, the local
        // table and the server row.
        assertTrue(await { cb -> vm.updateEmployee(cb) })
        assertEquals(edit, vm.allEmployee.value.single { it.id == id })
        assertEquals(edit, stored(business).single { it.id == id })
        assertEquals("ON_LEAVE", server.store.require("employee", id).str("employmentStatus"))
    }

    @Test
    fun searchFiltersByJobTypeOrEmployeeCode() {
        val business = arrangeMyBusiness()
        serverEmployee(business, "seed-user-2", "Cashier", "EMP-0001")
        serverEmployee(business, "seed-user-3", "Manager", "EMP-0002")
        val vm = EmployeeViewModel()
        vm.retrieveForBusiness()
        eventually { vm.allEmployee.value.size == 2 }
        // A second record for seed-user-3, now as Cashier, which makes two Cashier rows for the
        // searches below.
        vm.createNew(Employee(employeeUserId = "seed-user-3", jobTypeId = "job-role-cashier", jobTypeName = "Cashier"))
        eventually { vm.allEmployee.value.size == 3 }
        // The query is lowercase while the code is EMP-0002, so matching ignores case; only the
        // Manager row matches.
        vm.changeSearchQuery("emp-0002")
        eventually { vm.searchQuery.value == "emp-0002" && vm.allEmployee.value.size == 1 }
        assertEquals("Manager", vm.allEmployee.value.single().jobTypeName)
        // filterBySearchQuery works only on the list it is given: on the already narrowed list,
        // cashier finds nothing.
        assertEquals(emptyList(), EmployeeHandler.shared().filterBySearchQuery(vm.allEmployee.value, "cashier"))
        // The view model filters from its full set, not from the narrowed list, so cashier brings
        // back both Cashier rows.
        vm.changeSearchQuery("cashier")
        eventually { vm.allEmployee.value.size == 2 }
        vm.changeSearchQuery("")
        eventually { vm.allEmployee.value.size == 3 }
    }

    @Test
    fun jobRolesShowStoredThenServerRoles() {
        // Local role with an id the server does not have; the empty lambda ignores the insert's
        // callback.
        JobRoleDatabaseTable().insert(listOf(JobRole("Stock keeper").apply { id = "job-role-local" })) {}
        val vm = EmployeeViewModel()
        vm.fetchAllJobRole()
        // The stored role plus the three server roles, compared as a set so order is not checked.
        eventually { vm.allJobRole.value.map { it.id }.toSet() == setOf("job-role-local", "job-role-manager", "job-role-cashier", "job-role-sales") }
        val defaults = await { cb -> runBlocking { JobRoleNetwork.shared().setup(cb) } }
        assertEquals(listOf("Manager", "Cashier", "Sales"), defaults?.payload?.map { it.name })
    }

    @Test
    fun attendanceRecordsAreCountedByTheHandler() {
        val vm = EmployeeViewModel()
        val employee = Employee(employeeUserId = "seed-user-2").apply { id = "emp-1" }
        vm.createNewAttendance(employee, true, "2024-05-01", 8f, "on time")
        eventually { vm.allEmployeeAttendance.value.size == 1 }
        vm.createNewAttendance(employee, false, "2024-05-02", 0f, "sick")
        eventually { vm.allEmployeeAttendance.value.size == 2 }
        // insertAttendance takes a record as given, here with isPresent 1, 6 hours and a date that
        // carries a time.
        vm.insertAttendance(EmployeeAttendance(employee = "emp-1", isPresent = 1, totalWorkingHours = 6, date = "2024-05-03T09:00"))
        eventually { vm.allEmployeeAttendance.value.size == 3 }
        val records = vm.allEmployeeAttendance.value
        val handler = EmployeeHandler.shared()
        // 8 + 0 + 6 = 14 hours; 2 present (the first and the inserted record) and 1 absent.
        assertEquals(14, handler.totalHoursWorked(records))
        assertEquals(2 to 1, handler.presentDaysCount(records) to handler.absentDaysCount(records))
        // isPresent matches by day: 2024-05-03 finds the record dated 2024-05-03T09:00, and a day
        // with no record gives null rather than false.
        assertEquals(listOf(true, false, null), listOf("2024-05-03", "2024-05-02", "2024-06-01").map { handler.isPresent(it, records) })
    }

    @Test
    fun attendanceMarkedBackToBackIsAllKept() {
        val vm = EmployeeViewModel()
        val team = (1..4).map { n -> Employee(employeeUserId = "user-$n").apply { id = "emp-$n" } }
        // Four employees, 500 records each, added without waiting between calls. Dates cycle
        // through day % 31 + 1, so one employee gets several records per date, yet all 4 × 500 =
        // 2000 are expected.
        team.forEach { employee -> (1..500).forEach { day -> vm.createNewAttendance(employee, day % 5 != 0, "2024-05-%02d".format(day % 31 + 1), 8f, "") } }
        eventually { vm.allEmployeeAttendance.value.size == 2000 }
        // Each employee is absent on the 100 multiples of 5 in 1..500 and present on the other
        // 400, giving 4 × 400 = 1600 and 4 × 100 = 400.
        assertEquals(1600 to 400, EmployeeHandler.shared().presentDaysCount(vm.allEmployeeAttendance.value) to EmployeeHandler.shared().absentDaysCount(vm.allEmployeeAttendance.value))
    }

    @Test
    fun anEndedEmploymentsBusinessLeavesMyBusinesses() {
        // A business owned by someone else where user-asha is employed; it appears among my
        // businesses only through that employment.
        val employer = server.store.insert("business", buildJsonObject { put("name", "Employer"); put("userId", "someone-else"); put("isDeleted", 0) }).str("id")
        val employment = serverEmployee(employer, "user-asha", "Sales", "EMP-0001").str("id")
        val businesses = BusinessViewModel()
        EmployeeViewModel().retrieve()
        eventually { stored(employer).any { it.id == employment } }
        assertTrue(await { cb -> businesses.loadBusiness(cb) })
        assertEquals(listOf(employer), businesses.allMyBusiness.value.map { it.id })
        assertEquals("SUCCESS", await { cb -> runBlocking { EmployeeNetwork.shared().deleteEmployee(IdRequest(employment), cb) } }?.status)
        // A second retrieve brings the deletion into the local table: the row stays, marked
        // isDeleted 1.
        EmployeeViewModel().retrieve()
        eventually { stored(employer).single().isDeleted == 1 }
        await { cb -> businesses.loadBusiness(cb) }
        // With its only employment marked deleted, the employer drops out of allMyBusiness.
        eventually { businesses.allMyBusiness.value.isEmpty() }
    }

    @Test
    fun roleRules() {
        val handler = EmployeeHandler.shared()
        val cashier = Employee(jobTypeId = "job-role-cashier")
        // An Employee without jobTypeId has no role; hasRole compares the given id with jobTypeId.
        assertEquals(listOf(true, false), listOf(handler.hasRoleAssigned(cashier), handler.hasRoleAssigned(Employee())))
        assertEquals(listOf(true, false), listOf(handler.hasRole(cashier, "job-role-cashier"), handler.hasRole(cashier, "job-role-manager")))
    }

    @Test
    fun deleteAndAsyncForms() = runBlocking {
        val network = EmployeeNetwork.shared()
        val business = "seed-business-1"
        val id = serverEmployee(business, "seed-user-1", "Sales", "EMP-0001").str("id")
        assertEquals("seed-user-3", network.findUserAsync(FindUserRequest(phone = "5550100", dialCode = "+1")).getOrThrow().payload?.id)
        // The created employee is wrapped in the payload's employee field, as are the list entries
        // below.
        val created = network.createEmployeeAsync(CreateEmployeeRequest(business = business, employeeUserId = "seed-user-2", jobTypeName = "Cashier")).getOrThrow().payload!!.employee
        assertEquals("Cashier", created.jobTypeName)
        assertEquals("ACTIVE", network.updateEmployeeAsync(UpdateEmployeeRequest(id = id, employmentStatus = "ACTIVE")).getOrThrow().payload?.employee?.employmentStatus)
        assertEquals(setOf(id, created.id), network.retrieveAsync(FetchBusinessEmployeeRequest(business = business)).getOrThrow().payload!!.map { it.employee.id }.toSet())
        assertEquals(listOf(created.id), network.retrieveForUserAsync(FetchEmployeeRequest(user = "seed-user-2")).getOrThrow().payload!!.map { it.employee.id })
        assertEquals(3, JobRoleNetwork.shared().retrieveJobRoleAsync(FetchJobRoleRequest()).getOrThrow().payload?.size)
        assertEquals(3, JobRoleNetwork.shared().setupAsync().getOrThrow().payload?.size)
        assertEquals("SUCCESS", await { cb -> runBlocking { network.deleteEmployee(IdRequest(id), cb) } }?.status)
        assertTrue(network.deleteEmployeeAsync(IdRequest(created.id)).isSuccess)
        // After both deletes, nothing live is left for the business.
        assertTrue(network.retrieveAsync(FetchBusinessEmployeeRequest(business = business)).getOrThrow().payload!!.isEmpty())
        // An unknown id fails the Result with ApiError.Server carrying HTTP 404.
        assertEquals(404, assertIs<ApiError.Server>(network.deleteEmployeeAsync(IdRequest("missing")).exceptionOrNull()).httpCode)
    }

    @Test
    fun unregisteredUserAndRejectedUpdate() {
        arrangeMyBusiness()
        val vm = EmployeeViewModel()
        // An unregistered number gives null and leaves profile empty.
        assertNull(await { cb -> vm.findUser("+91", "9000000000", cb) })
        assertNull(vm.profile.value)
        vm.editEmployee(Employee(employmentStatus = "ACTIVE").apply { id = "employee-unknown" })
        // Updating an employee the server does not know reports false and adds nothing to
        // allEmployee.
        assertFalse(await { cb -> vm.updateEmployee(cb) })
        assertTrue(vm.allEmployee.value.isEmpty())
        val rejected = runBlocking { EmployeeNetwork.shared().updateEmployeeAsync(UpdateEmployeeRequest(id = "employee-unknown")) }
        assertEquals(404, assertIs<ApiError.Server>(rejected.exceptionOrNull()).httpCode)
    }
}
