/*
 * Holds the employee feature's observable state, including the search query, lists, the selected,
 * new and edited employees, profile, attendance and job roles. Each private MutableStateFlow is
 * exposed through a read-only StateFlow. Internal suspend emit functions let code in the same
 * module push new values, and the interface methods set the selected and edited employee
 * synchronously. clear puts every flow back to its starting value.
 */
package com.seldaro.business.feature.employee.repository

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.EmployeeAttendance
import com.seldaro.core.feature.employee.model.JobRole
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EmployeeRepository : IEmployeeRepository {



    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState

    /**
     * StateFlow skips an emission equal to the current value, so pushing an equal list, or
     * mutating the held list in place, does not notify collectors.
     */
    private val _allEmployeeState = MutableStateFlow<ArrayList<Employee>>(arrayListOf())
    val allEmployee: StateFlow<ArrayList<Employee>> = _allEmployeeState

    private val _employeeState = MutableStateFlow(Employee())
    val employee: StateFlow<Employee> = _employeeState

    private val _newEmployeeState = MutableStateFlow(Employee())
    val newEmployee: StateFlow<Employee> = _newEmployeeState

    /**
     * No emit function exists for this flow, so in the code shown it changes only when clear
     * resets it.
     */
    private val _selectedBannerEmployeeState = MutableStateFlow(Employee())
    val selectedBannerEmployee: StateFlow<Employee> = _selectedBannerEmployeeState


    private val editEmployeeState = MutableStateFlow(Employee())
    val editEmployee: StateFlow<Employee> = editEmployeeState


    /**
     * This flow is nullable but starts with a default SeldaroUser rather than null; emitProfile
     * can set null, and clear restores a default user.
     */
    private val _profileState = MutableStateFlow<SeldaroUser?>(
        SeldaroUser()
    )
    val profile: StateFlow<SeldaroUser?> = _profileState

    private val _employeeAttendanceState = MutableStateFlow(EmployeeAttendance())
    val employeeAttendanceData: StateFlow<EmployeeAttendance> = _employeeAttendanceState

    private val _allEmployeeAttendanceState = MutableStateFlow<ArrayList<EmployeeAttendance>>(
        arrayListOf()
    )
    val allEmployeeAttendance: StateFlow<ArrayList<EmployeeAttendance>> =
        _allEmployeeAttendanceState

    private val _allJobRoleState = MutableStateFlow<ArrayList<JobRole>>(
        arrayListOf()
    )
    val allJobRole: StateFlow<ArrayList<JobRole>> = _allJobRoleState

    /**
     * emit on a MutableStateFlow does not suspend, so each of these functions has the same effect
     * as assigning the flow's value.
     */
    internal suspend fun emitSearchQuery(value:String){
        _searchQueryState.emit(value)
    }

    internal suspend fun emitAllEmployees(value:ArrayList<Employee>){
        _allEmployeeState.emit(value)
    }

    internal suspend fun emitEmployee(value:Employee){
        _employeeState.emit(value)
    }

    internal suspend fun emitNewEmployee(value:Employee){
        _newEmployeeState.emit(value)
    }

    internal suspend fun emitProfile(value:SeldaroUser?){
        _profileState.emit(value)
    }

    internal suspend fun emitAttendance(value:EmployeeAttendance){
        _employeeAttendanceState.emit(value)
    }

    internal suspend fun emitAllAttendance(value:ArrayList<EmployeeAttendance>){
        _allEmployeeAttendanceState.emit(value)
    }

    internal suspend fun emitAllJobRoles(value:ArrayList<JobRole>){
        _allJobRoleState.emit(value)
    }




    /**
     * Assigning value directly keeps this override non-suspending, matching the plain function
     * declared by IEmployeeRepository.
     */
    override fun setEditEmployee(employee: Employee) {
        editEmployeeState.value = employee
    }

    override fun selectEmployee(employee: Employee) {
        _employeeState.value = employee
    }

    /**
     * Each list flow gets a new empty list rather than a cleared old one, so a list a collector
     * already holds is left unchanged.
     */
    fun clear(){
        _searchQueryState.value = ""
        _allEmployeeState.value = arrayListOf()
        _employeeState.value = Employee()
        _newEmployeeState.value = Employee()
        _selectedBannerEmployeeState.value = Employee()
        editEmployeeState.value = Employee()
        _profileState.value =SeldaroUser()
        _employeeAttendanceState.value = EmployeeAttendance()
        _allEmployeeAttendanceState.value = arrayListOf()
        _allJobRoleState.value = arrayListOf()
    }

}
