/*
 * Wraps the view model's setSelectedBusiness as a plain (Business) -> Unit callback for callers
 * that expect a function.
 */
package com.seldaro.business.feature.business.viewModel

import com.seldaro.core.feature.business.business.model.Business

internal class BusinessViewModelAutoSelectBannerBusinessClosure(
    private val viewModel: BusinessViewModel,
) : (Business) -> Unit {
    override fun invoke(business: Business) {
        viewModel.setSelectedBusiness(business)
    }
}
