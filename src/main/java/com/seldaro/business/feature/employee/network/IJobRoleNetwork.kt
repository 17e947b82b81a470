/*
 * Declares callback-style job-role fetches, one driven by a FetchJobRoleRequest and setup, which
 * takes no request at all.
 */
package com.seldaro.business.feature.employee.network

import com.seldaro.core.feature.employee.network.FetchJobRoleRequest
import com.seldaro.core.feature.employee.network.FetchJobRoleResponse

interface IJobRoleNetwork {
    suspend fun retrieveJobRole(request: FetchJobRoleRequest, onResult: (FetchJobRoleResponse?) -> Unit)
    suspend fun setup(onResult: (FetchJobRoleResponse?) -> Unit)
}
