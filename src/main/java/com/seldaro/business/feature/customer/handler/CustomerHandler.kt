/*
 * Applies customer rules to plain Customer data: case-insensitive search, credit balance as sales
 * minus payments, spending tiers and duplicate detection by mobile number. None of these rule
 * methods read the injected repository. Instances come from the Koin root scope through shared().
 */
package com.seldaro.business.feature.customer.handler

import com.seldaro.business.feature.customer.repository.ICustomerRepository
import com.seldaro.business.feature.customer.viewModel.CustomerViewModel
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class CustomerHandler : DomainHandler<CustomerViewModel>(), ICustomerHandler {

    val repository: ICustomerRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    override fun filterCustomers(customers: List<Customer>, query: String): List<Customer> {
        // A blank or whitespace-only query returns the same list instance, unfiltered.
        if (query.isBlank()) return customers
        // Only the query is lowercased here. Each field is lowercased per customer, and a
        // substring match on any field keeps the customer, e.g. "98" keeps mobile "9876".
        val q = query.lowercase()
        return customers.filter { c ->
            c.name.lowercase().contains(q) ||
                c.mobile.lowercase().contains(q) ||
                c.emailId.lowercase().contains(q)
        }
    }

    /**
     * A positive value means the customer owes money, e.g. sale 12000 and payment 9000 give 3000.
     * Overpayment gives a negative value.
     */
    override fun creditBalance(customer: Customer): Long =
        customer.totalSale - customer.totalPayment

    override fun hasOutstandingBalance(customer: Customer): Boolean =
        creditBalance(customer) > 0L

    override fun isVip(customer: Customer, threshold: Long): Boolean =
        customer.totalSale >= threshold

    /**
     * Thresholds are checked from highest to lowest and are inclusive, so 50000 maps to Gold and
     * 49999 to Silver.
     */
    override fun customerTier(customer: Customer): CustomerTier = when {
        customer.totalSale >= 100_000L -> CustomerTier.Platinum
        customer.totalSale >= 50_000L -> CustomerTier.Gold
        customer.totalSale >= 10_000L -> CustomerTier.Silver
        else -> CustomerTier.Regular
    }

    /**
     * Mobile numbers must match exactly. Blank mobiles never count as duplicates, and excludeId
     * skips the record currently being edited.
     */
    override fun isDuplicate(customers: List<Customer>, candidate: Customer, excludeId: String): Boolean =
        customers.any { existing ->
            existing.id != excludeId &&
                existing.mobile == candidate.mobile &&
                existing.mobile.isNotBlank()
        }

    companion object {
        fun shared(): CustomerHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }
}
