package com.seldaro.business.feature.customer.handler

import com.seldaro.core.feature.customer.model.Customer

interface ICustomerHandler {
    fun filterCustomers(customers: List<Customer>, query: String): List<Customer>
    fun creditBalance(customer: Customer): Long
    fun hasOutstandingBalance(customer: Customer): Boolean
    /**
     * Overrides inherit this default, so calls without a threshold treat total sales of 50,000 or
     * more as VIP.
     */
    fun isVip(customer: Customer, threshold: Long = 50_000L): Boolean
    fun customerTier(customer: Customer): CustomerTier
    /**
     * The default excludeId lets a new candidate be checked against every stored customer.
     */
    fun isDuplicate(customers: List<Customer>, candidate: Customer, excludeId: String = ""): Boolean
}
