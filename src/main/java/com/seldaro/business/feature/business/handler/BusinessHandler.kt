/*
 * Applies business-profile rules: profile completeness, case-insensitive search, sorting by
 * business number, and GST/PAN format checks on the current business. The profile and list checks
 * use only their arguments, while validateTaxIds and the two id getters read the repository's
 * current business.
 */
package com.seldaro.business.feature.business.handler

import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import org.koin.mp.KoinPlatform

class BusinessHandler : IBusinessHandler {

    val repository: BusinessRepository = SeldaroKoin.get()
    var onCreateBusinessResponse: ((Business?) -> Unit)? = null

    /**
     * Resolved through shared(), the Koin root-scope instance, not through this object's own
     * repository field.
     */
    val myBusinessId: String
        get() = shared().repository.myBusiness.value.id

    val selectedBannerBusinessId: String
        get() = shared().repository.selectedBannerBusiness.value.id

    override fun isProfileComplete(business: Business): Boolean {
        // All four conditions must hold, and a blank email already fails before the regex runs.
        return business.name.isNotBlank() &&
            business.emailId.isNotBlank() &&
            isValidEmail(business.emailId) &&
            business.businessTypeId.isNotBlank()
    }

    private fun isValidEmail(email: String): Boolean {
        val emailRegex = Regex("^[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}$")
        return email.matches(emailRegex)
    }

    override fun filterBySearchQuery(businesses: List<Business>, query: String): List<Business> {
        if (query.isBlank()) return businesses
        val lowercaseQuery = query.lowercase()
        // Substring match on the lowercased name, email or mobile, so the query "Ram" matches the
        // name "Shriram Traders".
        return businesses.filter { business ->
            business.name.lowercase().contains(lowercaseQuery) ||
                business.emailId.lowercase().contains(lowercaseQuery) ||
                business.mobile.lowercase().contains(lowercaseQuery)
        }
    }

    private fun isValidGst(gst: String): Boolean {
        if (gst.isBlank()) return true // blank is OK
        // Non-blank values need exactly 15 characters, and isLetterOrDigit also accepts non-ASCII
        // letters and digits.
        if (gst.length != 15) return false
        // Only length and alphanumeric characters are checked
        return gst.all { c -> c.isLetterOrDigit() }
    }

    private fun isValidPan(pan: String): Boolean {
        if (pan.isBlank()) return true // blank is OK
        if (pan.length != 10) return false
        // Only length and alphanumeric characters are checked
        return pan.all { c -> c.isLetterOrDigit() }
    }

    /**
     * Returns an empty list when both numbers are blank or well-formed, with any GST error listed
     * before a PAN error.
     */
    fun validateTaxIds(): List<String> {
        val errors = mutableListOf<String>()
        val business = repository.myBusiness.value

        if (business.gstNumber.isNotBlank() && !isValidGst(business.gstNumber)) {
            errors.add("Invalid GST number format")
        }

        if (business.panNumber.isNotBlank() && !isValidPan(business.panNumber)) {
            errors.add("Invalid PAN number format")
        }

        return errors
    }

    override fun sortedByBusinessNumber(businesses: List<Business>): List<Business> {
        // sortedBy is stable, so businesses with equal numbers keep their input order.
        return businesses.sortedBy { it.businessNumber }
    }

    companion object {
        /**
         * Needs a BusinessHandler definition registered in Koin before its first use.
         */
        fun shared(): BusinessHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
