/*
 * Saves and lists job roles in the local collection.
 */
package com.seldaro.storage.table.job_role

import com.seldaro.core.feature.employee.model.JobRole
import com.seldaro.storage.collection.DatabaseCollection

/** Local table of job roles. */
class JobRoleDatabaseTable {

    fun insert(jobRoles: List<JobRole>?, callback: () -> Unit) {
        // A null list writes nothing, but the callback still runs.
        if (jobRoles != null) {
            DatabaseCollection().insertAll(jobRoles, JobRole.serializer())
        }
        callback()
    }

    fun findAll(callback: (List<JobRole>?) -> Unit) {
        // An empty query matches every stored job role.
        DatabaseCollection().findAll(emptyMap(), JobRole.serializer()) {
            callback(ArrayList(it))
        }
    }
}
