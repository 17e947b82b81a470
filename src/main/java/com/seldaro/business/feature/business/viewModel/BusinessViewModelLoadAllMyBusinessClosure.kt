/*
 * Publishes the given businesses as both the my-business list and the full business list. It then
 * lets the view model auto-select one from them.
 */
package com.seldaro.business.feature.business.viewModel

import com.seldaro.core.feature.business.business.model.Business

import kotlinx.coroutines.CoroutineScope

internal class BusinessViewModelLoadAllMyBusinessClosure(
    private val viewModel: BusinessViewModel,
    private val myBusinesses: List<Business>,
    private val onComplete: (() -> Unit)?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.emitAllMyBusiness(myBusinesses)
        viewModel.repository.emitAllBusiness(myBusinesses)
        // This runs after both emits, so any selection it makes is made against lists that are
        // already published.
        viewModel.autoSelectBusinessIfNeeded(myBusinesses)
        // A null onComplete is skipped.
        onComplete?.invoke()
    }
}
