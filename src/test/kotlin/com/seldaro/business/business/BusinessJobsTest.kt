/*
 * Drives the business view model, repositories, handler and network against the stub server,
 * seeding businesses with serverBusiness and scoped settings through UserDefaults. Each async
 * view-model call is turned into a value with await, and state that settles later, such as the
 * chosen or banner business, is polled with eventually. The tests cover which businesses count as
 * mine, how a saved choice survives reloads and new repositories, search, creation and onboarding,
 * update checks, deletion, and look-ups by id or number.
 */
package com.seldaro.business.business

import com.seldaro.business.StubbedTest
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.core.country.CountryCode
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.network.AppJson
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.store.UserDefaults
import com.seldaro.stub.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BusinessJobsTest : StubbedTest() {
    /**
     * Business type passed to the create and onboard calls; a null type in its place makes
     * creation fail.
     */
    private val grocery = BusinessType(name = "Grocery").apply { id = "grocery" }

    private fun serverBusiness(name: String, number: Long, owner: String = signedInUser.id): Business {
        val doc = server.store.insert("business", JsonObject(mapOf(
            "name" to JsonPrimitive(name), "emailId" to JsonPrimitive("${name.lowercase()}@shop.example"),
            "mobile" to JsonPrimitive("98$number"), "businessNumber" to JsonPrimitive(number), "userId" to JsonPrimitive(owner)
        )))
        // Decodes the document the store returns, so the result carries the server-assigned id.
        return AppJson.json.decodeFromString(Business.serializer(), doc.toString())
    }

    /**
     * A fresh view model with the new-business form filled in. Only name and email vary, so a test
     * can make either one invalid.
     */
    private fun newBusinessViewModel(name: String, email: String) = BusinessViewModel().apply {
        setNameForNewBusiness(name)
        setEmailForNewBusiness(email)
        setMobileForNewBusiness("9800000002")
        setDialCodeForNewBusiness(CountryCode(countryPhoneCode = "+91", countryCode = "in"))
    }

    @Test
    fun `loadBusiness stores, reads back and selects the owned and employing businesses`() {
        // Of Owned, Employer and Foreign, only the first belongs to the signed-in user.
        val owned = serverBusiness("Owned", 7)
        val employer = serverBusiness("Employer", 3, owner = "someone-else")
        serverBusiness("Foreign", 1, owner = "someone-else")
        // An undeleted employee row on the server links the signed-in user to Employer, and a
        // matching row is written locally too. Foreign has no such link.
        server.store.insert("employee", JsonObject(mapOf("employeeUserId" to JsonPrimitive(signedInUser.id), "businessId" to JsonPrimitive(employer.id), "isDeleted" to JsonPrimitive(0))))
        DatabaseCollection().insert(Employee(employeeUserId = signedInUser.id, businessId = employer.id).apply { id = "emp-1" }, Employee.serializer())
        val viewModel = BusinessViewModel()

        // Both lists are checked right after the callback, so loadBusiness fills them before
        // reporting success.
        assertTrue(await { viewModel.loadBusiness(it) })

        // Foreign is neither owned nor linked by an employee row, so it is left out.
        assertEquals(setOf(owned.id, employer.id), viewModel.allMyBusiness.value.map { it.id }.toSet())
        assertEquals(viewModel.allMyBusiness.value, viewModel.allBusiness.value)
        // Selection settles later, hence the polling. The employing business becomes my business,
        // and the banner takes the first listed business.
        eventually { viewModel.myBusiness.value.id == employer.id && viewModel.selectedBannerBusiness.value.id.isNotEmpty() }
        assertEquals(viewModel.allMyBusiness.value.first().id, viewModel.selectedBannerBusiness.value.id)
    }

    @Test
    fun `autoSelect keeps a saved business that is still listed and clears a stale one`() {
        // Only the saved business sits in scoped settings before the view model is made.
        val first = Business(name = "First", businessNumber = 1).apply { id = "b1" }
        val saved = Business(name = "Saved", businessNumber = 9).apply { id = "b9" }
        UserDefaults.shared().storeScoped("my_business", AppJson.json.encodeToString(Business.serializer(), saved))
        val viewModel = BusinessViewModel()

        // Saved is still in the list, so it stays my business, while the banner goes to the first
        // entry.
        viewModel.autoSelectBusinessIfNeeded(listOf(first, saved))
        eventually { viewModel.myBusiness.value.id == "b9" && viewModel.selectedBannerBusiness.value.id == "b1" }

        // With an empty list the saved business is no longer listed, so both choices are cleared
        // to an empty id.
        viewModel.autoSelectBusinessIfNeeded(emptyList())
        eventually { viewModel.myBusiness.value.id.isEmpty() && viewModel.selectedBannerBusiness.value.id.isEmpty() }
    }

    @Test
    fun `new repositories restore the saved business, banner business and store`() {
        val mine = Business(name = "Mine").apply { id = "b-mine" }
        val banner = Business(name = "Banner").apply { id = "b-banner" }
        UserDefaults.shared().storeScoped("my_business", AppJson.json.encodeToString(Business.serializer(), mine))
        UserDefaults.shared().storeScoped("selectedBannerBusiness", AppJson.json.encodeToString(Business.serializer(), banner))
        UserDefaults.shared().storeScoped("selected_store", AppJson.json.encodeToString(BusinessStore.serializer(), BusinessStore(storeName = "Main").apply { id = "s-1" }))

        // All three keys were written beforehand, and the repositories read them when built, with
        // no load call.
        val repository = BusinessRepository()
        assertEquals("b-mine", repository.myBusiness.value.id)
        assertEquals("b-banner", repository.selectedBannerBusiness.value.id)
        assertEquals("s-1", BusinessStoreRepository().selectedStore.value.id)
    }

    @Test
    fun `search filters by name, email or mobile and an empty query reloads`() {
        serverBusiness("Bakery", 1)
        serverBusiness("Florist", 2)
        val viewModel = BusinessViewModel()
        // Loads both businesses first, so the search has a full list to filter.
        await<Boolean> { viewModel.loadBusiness(it) }

        // The name matches regardless of case.
        viewModel.changeSearchQuery("flor")
        eventually { viewModel.allBusiness.value.map { it.name } == listOf("Florist") }
        viewModel.changeSearchQuery("bakery@")
        eventually { viewModel.allBusiness.value.map { it.name } == listOf("Bakery") }
        // An empty query reloads the full list rather than filtering.
        viewModel.changeSearchQuery("")
        eventually { viewModel.allBusiness.value.size == 2 }
        // The mobiles are 981 for Bakery and 982 for Florist, so "981" matches only Bakery.
        assertEquals(listOf("Bakery"), BusinessHandler.shared().filterBySearchQuery(viewModel.allBusiness.value, "981").map { it.name })
    }

    @Test
    fun `createNewBusiness gives the created business with its server id and number`() {
        val viewModel = newBusinessViewModel("Asha Stores", "hello@asha.example")

        // The created business comes through the callback, or null when the form or type is
        // invalid.
        val created = assertNotNull(await<Business?> { viewModel.createNewBusiness(grocery, it) })

        // The id and businessNumber come from the server, not from the form.
        assertTrue(created.id.isNotEmpty() && created.businessNumber > 0)
        assertEquals("Asha Stores", created.name)
        // The server document is owned by the signed-in user.
        assertEquals(signedInUser.id, server.store.find("business", created.id)?.str("userId"))
        eventually { viewModel.allBusiness.value.any { it.id == created.id } }
    }

    @Test
    fun `a created business chosen as my business stays chosen after loadBusiness`() {
        serverBusiness("Oldest", 1)
        serverBusiness("Second", 2)
        val viewModel = newBusinessViewModel("Ravi Fresh", "ravi@fresh.example")
        await<Boolean> { viewModel.loadBusiness(it) }
        // Created after the load, so it is not among the seeded businesses the load saw.
        val fresh = assertNotNull(await<Business?> { viewModel.createNewBusiness(grocery, it) })
        // Choosing it also saves it under the scoped key my_business, which is checked after the
        // reload.
        viewModel.setMyBusiness(fresh)
        eventually { viewModel.myBusiness.value.id == fresh.id }

        // The reload finds the choice still listed and keeps it instead of picking another
        // business.
        assertTrue(await { viewModel.loadBusiness(it) })

        assertEquals(fresh.id, viewModel.myBusiness.value.id)
        assertTrue(UserDefaults.shared().retrieveScoped("my_business").contains(fresh.id))
    }

    @Test
    fun `a deleted business leaves my businesses on the next loadBusiness`() {
        val kept = serverBusiness("Kept", 1)
        val closing = serverBusiness("Closing", 2)
        val viewModel = BusinessViewModel()
        await<Boolean> { viewModel.loadBusiness(it) }
        assertEquals(2, viewModel.allMyBusiness.value.size)

        // The delete goes straight through the network, so the view model's lists stay stale until
        // the reload.
        assertTrue(await { BusinessNetwork.shared().delete(closing.id, it) })
        assertTrue(await { viewModel.loadBusiness(it) })

        // The reload replaces the list rather than merging it with the earlier one.
        assertEquals(listOf(kept.id), viewModel.allMyBusiness.value.map { it.id })
    }

    @Test
    fun `an incomplete profile creates nothing`() {
        // A blank name, a malformed email and a missing type each give null.
        assertNull(await<Business?> { newBusinessViewModel("", "hello@asha.example").createNewBusiness(grocery, it) })
        assertNull(await<Business?> { newBusinessViewModel("Asha", "not-an-email").createNewBusiness(grocery, it) })
        assertNull(await<Business?> { newBusinessViewModel("Asha", "hello@asha.example").createNewBusiness(null, it) })
        // None of the three attempts reached the server.
        assertTrue(server.store.all("business").none { it.str("userId") == signedInUser.id })
    }

    @Test
    fun `onboardBusiness gives the business and its first store`() {
        val viewModel = newBusinessViewModel("Corner Shop", "corner@shop.example")

        // One call creates the business and a first store named by the second argument.
        val response = assertNotNull(await<OnboardingResponse?> { viewModel.onboardBusiness(grocery, "Main Street", it) })

        val business = assertNotNull(response.business)
        assertEquals("Main Street", response.store?.storeName)
        // The store points at the new business's id.
        assertEquals(business.id, response.store?.businessId)
        eventually { viewModel.allBusiness.value.any { it.id == business.id } }
    }

    @Test
    fun `update replaces the business and rejects a missing id, name or email`() {
        val original = serverBusiness("Old Name", 4)
        val viewModel = BusinessViewModel()
        await<Boolean> { viewModel.loadBusiness(it) }

        // A data class copy takes only constructor properties, so the id set on BaseEntity has to
        // be put back with apply.
        val updated = assertNotNull(await<Business?> { viewModel.update(original.copy(name = "New Name").apply { id = original.id }, it) })

        assertEquals("New Name", updated.name)
        eventually { viewModel.allBusiness.value.single().name == "New Name" }
        // Without apply, the copy does not carry original's id, and update rejects it.
        assertNull(await<Business?> { viewModel.update(original.copy(name = "X"), it) })
        // A blank name or a blank email is rejected as well.
        assertNull(await<Business?> { viewModel.update(original.copy(name = "").apply { id = original.id }, it) })
        assertNull(await<Business?> { viewModel.update(original.copy(emailId = "").apply { id = original.id }, it) })
    }

    @Test
    fun `look-ups by id and number, and loadBusinessById selects and saves the banner business`() {
        val business = serverBusiness("Lookup", 42)
        val viewModel = BusinessViewModel()

        // Two plain look-ups, one by id and one by businessNumber 42.
        assertEquals(business.id, await<Business?> { viewModel.getBusinessById(business.id, it) }?.id)
        assertEquals(business.id, await<Business?> { viewModel.getBusinessByNumber(42, it) }?.id)
        // loadBusinessById also makes the business the banner business and saves it under the
        // scoped key selectedBannerBusiness.
        assertEquals(business.id, await<Business?> { viewModel.loadBusinessById(business.id, it) }?.id)
        eventually { viewModel.selectedBannerBusiness.value.id == business.id }
        assertTrue(UserDefaults.shared().retrieveScoped("selectedBannerBusiness").contains(business.id))
    }
}
