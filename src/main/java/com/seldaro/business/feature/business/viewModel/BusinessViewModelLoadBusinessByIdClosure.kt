/*
 * Suspend block, run with a scope, that emits a business it already holds as the repository's
 * selected banner business; it fetches nothing.
 */
package com.seldaro.business.feature.business.viewModel

import com.seldaro.core.feature.business.business.model.Business

import kotlinx.coroutines.CoroutineScope

internal class BusinessViewModelLoadBusinessByIdClosure(
    private val viewModel: BusinessViewModel,
    private val business: Business,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.emitSelectedBannerBusiness(business)
    }
}
