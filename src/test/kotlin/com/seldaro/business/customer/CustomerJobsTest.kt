/*
 * Tests the customer view model, handler and network against the stub server and the local
 * customer table, seeding customers on the server with onServer and locally through
 * CustomerDatabaseTable. View-model calls either update observable state that the tests poll with
 * eventually, or finish through a callback that await turns into a value. The tests check that
 * each result reaches the list, the local table and the server together. Handler tests cover the
 * pure rules for search, balances, VIP status, tiers and duplicate mobiles, and the network tests
 * cover the Result-returning forms and how server rejections surface.
 */
package com.seldaro.business.customer

import com.seldaro.business.StubbedTest
import com.seldaro.business.feature.customer.handler.CustomerHandler
import com.seldaro.business.feature.customer.handler.CustomerTier
import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.business.feature.customer.viewModel.CustomerViewModel
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.CreateCustomerResponse
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import com.seldaro.stub.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CustomerJobsTest : StubbedTest() {
    /**
     * Business id used by every test unless a test passes another one.
     */
    private val biz = "biz-1"

    /** A customer put on the stand-in; given back as stored (with its id). */
    private fun onServer(name: String, mobile: String, businessId: String = biz, storeId: String = "", email: String = ""): Customer {
        // The first two Customer arguments fill businessId and storeId, and the encoded object is
        // the document the server stores.
        val doc = AppJson.json.encodeToJsonElement(Customer.serializer(),
            Customer(businessId, storeId, name = name, mobile = mobile, dialCode = "+91", emailId = email)).jsonObject
        // The stored document comes back with its assigned id, so the result can be matched
        // against list and server rows.
        return AppJson.json.decodeFromJsonElement(Customer.serializer(), server.store.insert("customer", doc))
    }

    /**
     * Reads the local table for one business, waiting on its callback.
     */
    private fun stored(businessId: String = biz): List<Customer> = await { cb -> CustomerDatabaseTable().retrieve(businessId, cb) }

    private fun names(list: List<Customer>) = list.map { it.name }.toSet()

    @Test
    fun loadCustomersShowsStoredThenServerCustomersOfSelectedStore() {
        // Selects store-1 of biz-1, so the load asks for that store's customers.
        UserDefaults.shared().storeScoped("selected_store",
            AppJson.json.encodeToString(BusinessStore.serializer(), BusinessStore(biz, "Main").apply { id = "store-1" }))
        // A row that exists only locally.
        CustomerDatabaseTable().insert(Customer(biz, name = "Local Lata").apply { id = "local-1" })
        onServer("Ravi", "9811100001", storeId = "store-1")
        onServer("Meena", "9811100002", storeId = "store-1")
        // These two differ in store or in business, so neither may appear.
        onServer("Other store", "9811100003", storeId = "store-2")
        onServer("Other business", "9811100004", businessId = "biz-2", storeId = "store-1")
        val vm = CustomerViewModel(biz)
        vm.loadCustomers()
        // The 3 are the local row plus Ravi and Meena, and the loading flag must also have
        // dropped.
        eventually { vm.allCustomer.value.size == 3 && !vm.isLoading.value }
        assertEquals(setOf("Local Lata", "Ravi", "Meena"), names(vm.allCustomer.value))
        // The server rows were also written to the local table.
        assertEquals(setOf("Local Lata", "Ravi", "Meena"), names(stored()))
    }

    @Test
    fun loadMoreAppendsNextPageUntilEmpty() {
        (1..55).forEach { onServer("C$it", "90000000%02d".format(it)) }
        // The server holds 55 customers, C1 to C55, with mobiles 9000000001 to 9000000055.
        val vm = CustomerViewModel(biz)
        // No first load ran, so loadMore fetches page 1 onto an empty list.
        vm.loadMore()
        eventually { vm.currentPage.value == 1 && vm.allCustomer.value.size == 5 }
        // Page 1 holds only C51 to C55, so it starts after the first fifty rows.
        assertEquals((51..55).map { "C$it" }, vm.allCustomer.value.map { it.name })
        // A short page still leaves hasMorePages true; only an empty page ends it.
        assertTrue(vm.hasMorePages.value)
        // Page 2 is empty, so hasMorePages turns false, the page number stays 1, the loading flag
        // clears and the list is unchanged.
        vm.loadMore()
        eventually { !vm.hasMorePages.value }
        assertEquals(1, vm.currentPage.value)
        assertFalse(vm.isLoadingMore.value)
        assertEquals(5, vm.allCustomer.value.size)
    }

    @Test
    fun searchFiltersLocalCustomersOfTheBusiness() {
        // Search reads this local table, not the server.
        CustomerDatabaseTable().insert(listOf(
            Customer(biz, name = "Ravi Kumar", mobile = "9811100001").apply { id = "c1" },
            Customer(biz, name = "Meena", mobile = "9811100002", emailId = "ravi.m@example.com").apply { id = "c2" },
            Customer(biz, name = "Lata", mobile = "9822200003").apply { id = "c3" },
            Customer("biz-2", name = "Ravi Elsewhere").apply { id = "c4" },
        ))
        val vm = CustomerViewModel(biz)
        vm.changeSearchQuery("ravi")
        eventually { vm.searchQuery.value == "ravi" && names(vm.allCustomer.value) == setOf("Ravi Kumar", "Meena") }
        // A digit query matches the mobile 9822200003.
        vm.changeSearchQuery("98222")
        eventually { vm.searchQuery.value == "98222" && names(vm.allCustomer.value) == setOf("Lata") }
    }

    @Test
    fun createNewCustomerStoresAndShowsItFirst() {
        CustomerDatabaseTable().insert(Customer(biz, name = "Old").apply { id = "old-1" })
        val vm = CustomerViewModel(biz)
        // Loads the one local row, so the test can see the new customer placed before it.
        vm.loadCustomers()
        eventually { vm.allCustomer.value.size == 1 }
        // The list and the current customer are captured inside the callback, which shows both
        // were set before it ran.
        val seen = await { cb ->
            vm.createNewCustomer("Kiran", "+91", "9811100009", "kiran@example.com", "BC-9") { ok ->
                cb(Triple(ok, vm.allCustomer.value.map { it.name }, vm.customer.value?.name))
            }
        }
        // The new customer comes first in the list and becomes the current customer.
        assertEquals(Triple(true, listOf("Kiran", "Old"), "Kiran"), seen)
        // It is saved locally with every form field, and on the server under the same id.
        val created = stored().single { it.name == "Kiran" }
        assertEquals(listOf("9811100009", "kiran@example.com", "BC-9"), listOf(created.mobile, created.emailId, created.barCode))
        assertEquals("Kiran", server.store.find("customer", created.id)?.str("name"))
    }

    /** A view model whose list holds [c], as a host has it after loading. */
    private fun loaded(c: Customer): CustomerViewModel = CustomerViewModel(biz).also { vm ->
        vm.loadCustomers()
        // Waits until the load has finished and c is listed, so later calls have a row to replace.
        eventually { vm.allCustomer.value.any { it.id == c.id } && !vm.isLoading.value }
    }

    @Test
    fun editAndUpdateCustomerSavesEverywhere() {
        val c = onServer("Ravi", "9811100001")
        val vm = loaded(c)
        // Copies c into the edit state, keeping its id, before the setters change its fields.
        vm.editCustomer(c)
        vm.editCustomerName("Ravi K")
        vm.editCustomerMobile("9811100099")
        vm.editCustomerDialCode("+44")
        vm.editCustomerEmail("ravi@example.com")
        vm.editCustomerBarcode("BC-1")
        val edit = vm.editCustomer.value!!
        assertEquals(c.id, edit.id)
        assertEquals(listOf("Ravi K", "9811100099", "+44", "ravi@example.com", "BC-1"),
            listOf(edit.name, edit.mobile, edit.dialCode, edit.emailId, edit.barCode))
        // The list's single row is already renamed when the callback runs.
        val seen = await { cb -> vm.updateCustomer { ok -> cb(ok to vm.allCustomer.value.single().name) } }
        assertEquals(true to "Ravi K", seen)
        // The server and the local table both hold the edited fields.
        assertEquals("9811100099", server.store.find("customer", c.id)?.str("mobile"))
        assertEquals("ravi@example.com", stored().single().emailId)
    }

    @Test
    fun assignToGroupSetsGroupOnServerAndList() {
        val c = onServer("Ravi", "9811100001")
        val vm = loaded(c)
        // The group id is set on the list row before the callback, and on the server document.
        val seen = await { cb -> vm.assignToGroup(c, "group-gold") { ok -> cb(ok to vm.allCustomer.value.single().customerGroupId) } }
        assertEquals(true to "group-gold", seen)
        assertEquals("group-gold", server.store.find("customer", c.id)?.str("customerGroupId"))
    }

    @Test
    fun findByMobileAndMembershipServedFromUserDefaults() {
        val member = onServer("Member", "9811100001")
        val other = onServer("Other", "9811100002")
        val vm = CustomerViewModel(biz)
        // Looks the customer up on the server by mobile and dial code.
        vm.findCustomerByMobile("9811100002", "+91")
        eventually { vm.customer.value?.id == other.id }
        vm.loadMembership("9811100001", "+91")
        // Loading a membership also writes membership_details to the unscoped settings.
        eventually { vm.customer.value?.id == member.id && UserDefaults.shared().retrieve("membership_details").isNotEmpty() }
        vm.findCustomerByMobile("9811100002", "+91")
        eventually { vm.customer.value?.id == other.id }
        // Member is removed from the server, yet the next membership load for its mobile still
        // gives member, so that answer comes from the saved settings.
        server.store.remove("customer", member.id)
        vm.loadMembership("9811100001", "+91")
        eventually { vm.customer.value?.id == member.id }
        // A different mobile still resolves to the other customer.
        vm.loadMembership("9811100002", "+91")
        eventually { vm.customer.value?.id == other.id }
    }

    @Test
    fun handlerRules() {
        val h = CustomerHandler.shared()
        // a owes 60,000 − 45,000 = 15,000, while b has paid all of its 49,999.
        val a = Customer(name = "Ravi", mobile = "98111", emailId = "r@x.com", totalSale = 60_000, totalPayment = 45_000)
        val b = Customer(name = "Meena", mobile = "98222", totalSale = 49_999, totalPayment = 49_999)
        // Email matches ignore case.
        assertEquals(listOf(a), h.filterCustomers(listOf(a, b), "R@X"))
        assertEquals(listOf(b), h.filterCustomers(listOf(a, b), "222"))
        // A blank query returns the list unchanged.
        assertEquals(listOf(a, b), h.filterCustomers(listOf(a, b), " "))
        assertEquals(15_000, h.creditBalance(a))
        assertTrue(h.hasOutstandingBalance(a))
        assertFalse(h.hasOutstandingBalance(b))
        // A total sale of 60,000 makes a customer VIP; 49,999 does not.
        assertTrue(h.isVip(a))
        assertFalse(h.isVip(b))
    }

    @Test
    fun tierBoundsAndDuplicateMobile() {
        val h = CustomerHandler.shared()
        // Tier bounds: below 10,000 is Regular, 10,000 to 49,999 is Silver, 50,000 to 99,999 is
        // Gold, and 100,000 and above is Platinum.
        val tiers = listOf(9_999L, 10_000L, 49_999L, 50_000L, 99_999L, 100_000L).map { h.customerTier(Customer(totalSale = it)) }
        assertEquals(listOf(CustomerTier.Regular, CustomerTier.Silver, CustomerTier.Silver, CustomerTier.Gold,
            CustomerTier.Gold, CustomerTier.Platinum), tiers)
        val existing = listOf(Customer(mobile = "98111").apply { id = "c1" }, Customer(mobile = "").apply { id = "c2" })
        assertTrue(h.isDuplicate(existing, Customer(mobile = "98111")))
        // excludeId skips the customer's own record, as when c1 itself is being edited.
        assertFalse(h.isDuplicate(existing, Customer(mobile = "98111"), excludeId = "c1"))
        // A blank mobile is never a duplicate, even beside c2's blank mobile.
        assertFalse(h.isDuplicate(existing, Customer(mobile = "")))
    }

    @Test
    fun asyncFormsGoThroughSafeApiCall() = runBlocking {
        // Each async form returns a Result whose payload is the server's answer.
        val net = CustomerNetwork.shared()
        val created = net.createCustomerAsync(CreateCustomerRequest(businessId = biz, name = "Kiran", dialCode = "+91", mobile = "98111")).getOrThrow().payload!!
        assertEquals("Kiran", created.name)
        val updated = net.updateCustomerAsync(UpdateCustomerRequest(id = created.id, name = "Kiran R")).getOrThrow().payload!!
        assertEquals(created.id to "Kiran R", updated.id to updated.name)
        assertEquals(created.id, net.findCustomerByMobileAsync(FindCustomerRequest("98111", "+91", biz)).getOrThrow().payload?.id)
        assertEquals(listOf("Kiran R"), net.retrieveCustomerAsync(FetchCustomerRequest(biz)).getOrThrow().payload?.map { it.name })
        // Only one customer exists, so page 1 is empty.
        assertEquals(emptyList(), net.fetchPaginatedAsync(FetchCustomerRequest(biz, page = 1)).getOrThrow().payload)
    }

    @Test
    fun serverRejectionsSeenAsFalseNullAndApiError() = runBlocking {
        onServer("Ravi", "9811100001")
        val vm = CustomerViewModel(biz)
        // The mobile is already taken in biz-1, so creation fails and the loading flag is still
        // cleared.
        assertFalse(await { cb -> vm.createNewCustomer("Again", "+91", "9811100001", "", "", cb) })
        assertFalse(vm.isLoading.value)
        val net = CustomerNetwork.shared()
        val noName = CreateCustomerRequest(businessId = biz, mobile = "98999")
        // The callback form gives null when the server rejects the request.
        assertNull(await<CreateCustomerResponse?> { cb -> runBlocking { net.createCustomer(noName, cb) } })
        // The async form of the same request fails with the server's error code and HTTP status.
        val error = net.createCustomerAsync(noName).exceptionOrNull()
        assertIs<ApiError.Server>(error)
        assertEquals(listOf("missing_field", "400"), listOf(error.code, error.httpCode.toString()))
        // An unknown id comes back as a 404 server error.
        val unknown = net.updateCustomerAsync(UpdateCustomerRequest(id = "nope", name = "X")).exceptionOrNull()
        assertIs<ApiError.Server>(unknown)
        assertEquals(404, unknown.httpCode)
    }
}
