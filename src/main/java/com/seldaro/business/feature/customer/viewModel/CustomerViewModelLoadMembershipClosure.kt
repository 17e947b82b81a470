/*
 * Looks up one customer by mobile number and, when the response holds a customer with a non-empty
 * id, launches work on the view model's scope that first emits it through the repository and then
 * stores its JSON form in UserDefaults under "membership_details". Every other response is only
 * logged.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.store.UserDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches customer detail by mobile number, emitting the result to the
 * shared repository flow and persisting it to [UserDefaults].
 */
internal class CustomerViewModelLoadMembershipClosure(
    private val request: FindCustomerRequest,
    private val viewModel: CustomerViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        CustomerNetwork.shared().findCustomerByMobile(request) { response ->
            val customer = response?.payload
            // A null response, a null payload or a customer with an empty id all fall through to
            // the error log, so nothing is emitted or stored.
            if (customer != null && customer.id.isNotEmpty()) {
                viewModel.scope.launch {
                    viewModel.repository.emitCustomer(customer)
                    UserDefaults.shared().store(
                        "membership_details",
                        viewModel.jsonDecoder.encodeToString(Customer.serializer(), customer),
                    )
                }
            } else {
                SeldaroLogger.e("CustomerViewModel", "loadMembership: null or empty customer in response")
            }
        }
    }
}
