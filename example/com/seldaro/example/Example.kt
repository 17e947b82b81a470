// The library's one short example: a host starts Koin with businessModule, signs a user in, creates a
// business and a customer through the view models, and prints what the server and local storage give back.
package com.seldaro.example

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.di.businessModule
import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.business.feature.customer.viewModel.CustomerViewModel
import com.seldaro.core.country.CountryCode
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Turns a callback-style call into a blocking one: the callback completes a future and the caller
 * waits on it. If the callback never fires, get throws TimeoutException after 10 seconds, and any
 * later calls of the callback are ignored.
 */
fun <T> await(call: ((T) -> Unit) -> Unit): T {
    val result = CompletableFuture<T>()
    call { result.complete(it) }
    return result.get(10, TimeUnit.SECONDS)
}

fun main() {
    startKoin { modules(businessModule) }
    // The signed-in user is set directly on the shared AuthHandler's repository state, with its id
    // assigned after construction.
    AuthHandler.shared().repository.authUser.value =
        SeldaroUser(name = "Asha Rao", mobile = "9800000001", dialCode = "+91", emailId = "asha@example.com")
            .apply { id = "user-asha" }

    val businessViewModel = BusinessViewModel()
    businessViewModel.setNameForNewBusiness("Asha Stores")
    businessViewModel.setEmailForNewBusiness("hello@ashastores.example")
    businessViewModel.setMobileForNewBusiness("9800000002")
    businessViewModel.setDialCodeForNewBusiness(CountryCode(countryPhoneCode = "+91", countryCode = "in"))
    val grocery = BusinessType(name = "Grocery").apply { id = "grocery" }
    // A null result ends the example through error(), which throws IllegalStateException.
    val created = await<Business?> { businessViewModel.createNewBusiness(grocery, it) }
        ?: error("The server did not create the business")
    println("Created business ${created.name} (id ${created.id}, number ${created.businessNumber})")

    await<Boolean> { businessViewModel.loadBusiness(it) }
    // first throws NoSuchElementException if the created business is missing from the loaded list.
    val readBack = businessViewModel.allMyBusiness.value.first { it.id == created.id }
    println("Read back from the server and storage: ${readBack.name}, ${readBack.emailId}, ${readBack.dialCode} ${readBack.mobile}")

    val customerViewModel = CustomerViewModel(readBack)
    val added = await<Boolean> { customerViewModel.createNewCustomer("Ravi Kumar", "+91", "9800000003", "ravi@example.com", "", it) }
    println("Customer created: $added")
    // Reads straight from local storage rather than through the view model; findAll calls back
    // before returning, so this await completes at once.
    val stored = await<List<Customer>> { CustomerDatabaseTable().retrieve(readBack.id, it) }
    stored.forEach { println("Customer in local storage: ${it.name} (id ${it.id}), ${it.dialCode} ${it.mobile}, ${it.emailId}") }

    // Closes the Koin context that main started at the top, so a later startKoin in the same
    // process does not fail.
    stopKoin()
}
