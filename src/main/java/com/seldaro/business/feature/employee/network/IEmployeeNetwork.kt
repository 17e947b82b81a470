/*
 * Declares the suspend operations for finding users and for creating, updating, fetching and
 * deleting employees. Each is offered in a callback form whose handler receives a nullable
 * response. All but deletion also have a form that returns a Kotlin Result instead of taking a
 * handler.
 */
package com.seldaro.business.feature.employee.network

import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.CreateEmployeeResponse
import com.seldaro.core.feature.employee.network.DeleteEmployeeResponse
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.FindUserResponse
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeResponse
import com.seldaro.core.network.IdRequest

interface IEmployeeNetwork {
    suspend fun findUser(request: FindUserRequest, onResult: (FindUserResponse?) -> Unit)
    suspend fun createEmployee(request: CreateEmployeeRequest, onResult: (CreateEmployeeResponse?) -> Unit)
    suspend fun updateEmployee(request: UpdateEmployeeRequest, onResult: (UpdateEmployeeResponse?) -> Unit)
    /**
     * The two retrieve overloads differ only by request type, a business-scoped request here and
     * an employee request below, and both deliver a FetchEmployeeResponse.
     */
    suspend fun retrieve(request: FetchBusinessEmployeeRequest, onResult: (FetchEmployeeResponse?) -> Unit)
    suspend fun retrieve(request: FetchEmployeeRequest, onResult: (FetchEmployeeResponse?) -> Unit)
    suspend fun deleteEmployee(request: IdRequest, onResult: (DeleteEmployeeResponse?) -> Unit)
    /**
     * In the Result-returning variants, callers unwrap success or failure from the returned value
     * rather than passing a handler; deleteEmployee has no such variant.
     */
    suspend fun findUserAsync(request: FindUserRequest): Result<FindUserResponse>
    suspend fun createEmployeeAsync(request: CreateEmployeeRequest): Result<CreateEmployeeResponse>
    suspend fun updateEmployeeAsync(request: UpdateEmployeeRequest): Result<UpdateEmployeeResponse>
    suspend fun retrieveAsync(request: FetchBusinessEmployeeRequest): Result<FetchEmployeeResponse>
    /**
     * This is the Result-returning form of the FetchEmployeeRequest overload of retrieve, given
     * its own name rather than overloading retrieveAsync.
     */
    suspend fun retrieveForUserAsync(request: FetchEmployeeRequest): Result<FetchEmployeeResponse>
}
