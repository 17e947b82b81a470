/*
 * Upserts employees by id and lists the employees of one business from the local collection.
 */
package com.seldaro.storage.table.employee

import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.storage.collection.DatabaseCollection

/** Local table of employees. */
class EmployeeDatabaseTable {

    fun insert(employee: Employee) {
        DatabaseCollection().insert(employee, Employee.serializer())
    }

    fun insert(employees: List<Employee>) {
        DatabaseCollection().insertAll(employees, Employee.serializer())
    }

    fun retrieveForBusiness(businessId: String, callback: (List<Employee>?) -> Unit) {
        DatabaseCollection().findAll(mapOf("businessId" to businessId), Employee.serializer()) {
            // Copies the result into an ArrayList, so the list passed on is never null despite the
            // nullable type, and it is empty when nothing matches.
            callback(ArrayList(it))
        }
    }
}
