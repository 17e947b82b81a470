/*
 * Write-side contract for the selected and edited customer. Passing null clears the edit.
 */
package com.seldaro.business.feature.customer.repository

import com.seldaro.core.feature.customer.model.Customer

interface ICustomerRepository {
    fun selectCustomer(cust: Customer)
    fun setEditCustomer(cust: Customer?)
}
