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

    private val _allEmployeeLiveData = MutableStateFlow<ArrayList<Employee>>(arrayListOf())
    val allEmployee: StateFlow<ArrayList<Employee>> = _allEmployeeLiveData

    private val _employeeLiveData = MutableStateFlow(Employee())
    val employee: StateFlow<Employee> = _employeeLiveData

    private val _newEmployeeLiveData = MutableStateFlow(Employee())
    val newEmployee: StateFlow<Employee> = _newEmployeeLiveData

    private val _selectedBannerEmployeeState = MutableStateFlow(Employee())
    val selectedBannerEmployee: StateFlow<Employee> = _selectedBannerEmployeeState


    private val editEmployeeState = MutableStateFlow(Employee())
    val editEmployee: StateFlow<Employee> = editEmployeeState


    private val _profileState = MutableStateFlow<SeldaroUser?>(
        SeldaroUser()
    )
    val profile: StateFlow<SeldaroUser?> = _profileState

    private val _employeeAttendanceLiveData = MutableStateFlow(EmployeeAttendance())
    val employeeAttendanceData: StateFlow<EmployeeAttendance> = _employeeAttendanceLiveData

    private val _allEmployeeAttendanceLiveData = MutableStateFlow<ArrayList<EmployeeAttendance>>(
        arrayListOf()
    )
    val allEmployeeAttendance: StateFlow<ArrayList<EmployeeAttendance>> =
        _allEmployeeAttendanceLiveData

    private val _allJobRoleLiveData = MutableStateFlow<ArrayList<JobRole>>(
        arrayListOf()
    )
    val allJobRole: StateFlow<ArrayList<JobRole>> = _allJobRoleLiveData

    internal suspend fun emitSearchQuery(value:String){
        _searchQueryState.emit(value)
    }

    internal suspend fun emitAllEmployees(value:ArrayList<Employee>){
        _allEmployeeLiveData.emit(value)
    }

    internal suspend fun emitEmployee(value:Employee){
        _employeeLiveData.emit(value)
    }

    internal suspend fun emitNewEmployee(value:Employee){
        _newEmployeeLiveData.emit(value)
    }

    internal suspend fun emitProfile(value:SeldaroUser?){
        _profileState.emit(value)
    }

    internal suspend fun emitAttendance(value:EmployeeAttendance){
        _employeeAttendanceLiveData.emit(value)
    }

    internal suspend fun emitAllAttendance(value:ArrayList<EmployeeAttendance>){
        _allEmployeeAttendanceLiveData.emit(value)
    }

    internal suspend fun emitAllJobRoles(value:ArrayList<JobRole>){
        _allJobRoleLiveData.emit(value)
    }




    override fun setEditEmployee(employee: Employee) {
        editEmployeeState.value = employee
    }

    override fun selectEmployee(employee: Employee) {
        _employeeLiveData.value = employee
    }

    fun clear(){
        _searchQueryState.value = ""
        _allEmployeeLiveData.value = arrayListOf()
        _employeeLiveData.value = Employee()
        _newEmployeeLiveData.value = Employee()
        _selectedBannerEmployeeState.value = Employee()
        editEmployeeState.value = Employee()
        _profileState.value =SeldaroUser()
        _employeeAttendanceLiveData.value = EmployeeAttendance()
        _allEmployeeAttendanceLiveData.value = arrayListOf()
        _allJobRoleLiveData.value = arrayListOf()
    }

}
