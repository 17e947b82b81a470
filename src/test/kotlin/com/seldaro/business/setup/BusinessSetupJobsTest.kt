/*
 * Runs the business-setup features against server.store: business types, business configuration
 * and currency, stores, connections between businesses, and analytics. Each network call is
 * checked in its callback form and, where there is one, in its suspend form that returns a Result.
 * The helpers adapt these forms: call bridges a suspending callback method through runBlocking and
 * await, ok unwraps a successful Result, and rejected expects a failed one. Most tests use the
 * seed businesses mart and cafe. The last test checks that rejections arrive as ApiError.Server in
 * Result forms and as null or false in callback forms.
 */
package com.seldaro.business.setup

import com.seldaro.business.StubbedTest
import com.seldaro.business.feature.analytics.network.*
import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.business.feature.businessConfig.network.BusinessConfigNetwork
import com.seldaro.business.feature.businessConnection.network.BusinessConnectionNetwork
import com.seldaro.business.feature.businessStore.network.BusinessStoreNetworkHandler
import com.seldaro.business.feature.businessType.network.BusinessTypeNetwork
import com.seldaro.business.feature.businessType.viewModel.BusinessTypeViewModel
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.connection.network.*
import com.seldaro.core.feature.business.store.network.*
import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import com.seldaro.core.feature.businessConfig.network.*
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeRequest
import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.core.feature.currency.network.FetchAllCurrencyRequest
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.network.AppJson
import com.seldaro.stub.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.*

class BusinessSetupJobsTest : StubbedTest() {
    // Seed business ids the tests expect server.store to hold already; the configuration test
    // reads mart's row from it.
    private val mart = "seed-business-1"
    private val cafe = "seed-business-2"

    // Builds a flat JSON document: numbers stay numeric and anything else is stored as its string,
    // so "isDeleted" to 0 gives the number 0 and "name" to "Bakery" a string.
    private fun doc(vararg fields: Pair<String, Any>) =
        JsonObject(fields.associate { (k, v) -> k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) })

    // For callback methods that are themselves suspend functions: the block runs in runBlocking
    // inside await, and the value passed to the callback is returned.
    private fun <T> call(block: suspend ((T) -> Unit) -> Unit): T = await { cb -> runBlocking { block(cb) } }

    // Unwraps a Result from a suspend call; a failure throws here and fails the test with the
    // server's error.
    private fun <T> ok(block: suspend () -> Result<T>): T = runBlocking { block() }.getOrThrow()

    // Passes only when the call fails with ApiError.Server of the given code; a success gives a
    // null exception, which assertIs rejects.
    private fun rejected(httpCode: Int, block: suspend () -> Result<*>) =
        assertEquals(httpCode, assertIs<ApiError.Server>(runBlocking { block() }.exceptionOrNull()).httpCode)

    @Test
    fun `business types are loaded, created, retrieved, read back from storage, found and selected`() {
        // Seeded on the server only, so load has to fetch it.
        val bakery = server.store.insert("businessType", doc("name" to "Bakery")).str("id")
        val viewModel = BusinessTypeViewModel()
        val names = { viewModel.allBusinessType.value.map { it.name } }

        viewModel.load()
        eventually { names() == listOf("Bakery") }
        assertTrue(await { viewModel.create("Grocery", it) })
        assertEquals(listOf("Bakery", "Grocery"), names())

        // Bakery is removed from the server only; retrieve then replaces the list with what the
        // server holds now.
        server.store.remove("businessType", bakery)
        await { viewModel.retrieve(it) }
        assertEquals(listOf("Grocery"), names())

        // With the repository cleared, load brings Bakery back although the server lacks it, so it
        // comes from what was stored earlier; order is not checked.
        viewModel.repository.clear()
        viewModel.load()
        eventually { names().toSet() == setOf("Bakery", "Grocery") }

        // findById still finds Bakery after its removal from the server.
        val found = await<BusinessType> { viewModel.findById(bakery, it) }
        assertEquals("Bakery", found.name)
        viewModel.setSelectedBusinessType(found)
        eventually { viewModel.businessType.value?.id == bakery }
    }

    @Test
    fun `fetchConfig brings the selected business's configuration into the repository`() {
        // INR configuration for mart; its currencyId is what the banner currency is expected to
        // take.
        val config = server.store.insert("businessConfig", doc("businessId" to mart, "currencyId" to "currency-inr", "currencySymbol" to "₹", "currencyCode" to "INR"))
        // The selected Business is decoded from mart's server row, so its id and fields match the
        // server.
        val business = AppJson.json.decodeFromString(Business.serializer(), server.store.find("business", mart).toString())
        val repository = BusinessConfigHandler.shared().repository

        BusinessViewModel().setSelectedBusiness(business)
        runBlocking { BusinessConfigHandler.shared().fetchConfig() }

        // Both the configuration and the banner currency settle later, so they are awaited
        // together.
        eventually { repository.businessConfig.value.id == config.str("id") && repository.selectedBannerCurrency.value.id == "currency-inr" }
        assertEquals(listOf(config.str("id")), repository.allBusinessConfig.value.map { it.id })
        assertEquals("₹", repository.selectedBannerCurrency.value.currencySymbol)
    }

    @Test
    fun `the configuration network creates, updates and retrieves configurations, currencies and products`() {
        val network = BusinessConfigNetwork.shared()
        // Arguments in order: business, currency id, symbol, code.
        val created = call { cb -> network.createBusinessConfig(CreateBusinessConfigRequest(mart, "currency-inr", "₹", "INR"), cb) }!!.payload!!
        val other = ok { network.createBusinessConfigAsync(CreateBusinessConfigRequest(cafe, "currency-usd", "$", "USD")) }.payload!!

        val updated = call { cb -> network.updateBusinessConfig(UpdateBusinessConfigRequest(created.id, mart, "currency-eur", "€", "EUR"), cb) }!!.payload!!
        assertEquals(created.id to "EUR", updated.id to updated.currencyCode)
        // Only currencyCode is passed and the symbol stays $, so fields left out of an update keep
        // their value.
        val updatedOther = ok { network.updateBusinessConfigAsync(UpdateBusinessConfigRequest(other.id, currencyCode = "INR")) }.payload!!
        assertEquals("INR" to "$", updatedOther.currencyCode to updatedOther.currencySymbol)

        // mart holds only the configuration updated to EUR, not a second one.
        assertEquals(listOf("EUR"), call { cb -> network.retrieveBusinessConfig(FetchBusinessConfigRequest(mart), cb) }!!.payload.map { it.currencyCode })
        assertEquals(listOf(other.id), ok { network.retrieveBusinessConfigAsync(FetchBusinessConfigRequest(cafe)) }.payload.map { it.id })

        val codes = listOf("INR", "USD", "EUR")
        assertEquals(codes, call { cb -> network.retrieveAllCurrency(FetchAllCurrencyRequest(), cb) }!!.payload.map { it.code })
        assertEquals(codes, ok { network.retrieveAllCurrencyAsync(FetchAllCurrencyRequest()) }.payload.map { it.code })

        // Expected names are read straight from mart's product rows on the server, in store order.
        val products = server.store.all("product").filter { it.str("businessId") == mart }.map { it.str("name") }
        assertEquals(products, call { cb -> network.retrieveAllProduct(RetrieveProductRequest(mart), cb) }!!.payload.map { it.name })
        assertEquals(products, ok { network.retrieveAllProductAsync(RetrieveProductRequest(mart)) }.payload.map { it.name })
    }

    @Test
    fun `the configuration repository selects, edits and changes the currency keeping the configuration's id`() {
        val repository = BusinessConfigHandler.shared().repository
        val config = BusinessConfig(mart, "currency-inr", "₹", "INR").apply { id = "config-1" }
        val usd = Currency("$", "USD").apply { id = "currency-usd" }

        repository.selectBusinessConfig(config)
        eventually { repository.businessConfig.value.id == "config-1" && repository.selectedBannerCurrency.value.code == "INR" }
        // updateCurrency takes the currency id, symbol and code from usd but keeps id config-1;
        // the equality check below, against a configuration built without an id, passes, so this
        // equality does not look at id.
        runBlocking { repository.updateCurrency(usd) }
        assertEquals("config-1", repository.businessConfig.value.id)
        assertEquals(BusinessConfig(mart, "currency-usd", "$", "USD"), repository.businessConfig.value)
        assertEquals("currency-usd", repository.selectedBannerCurrency.value.id)

        // The edit slot is set apart from the selected configuration.
        repository.setEditBusinessConfig(config)
        eventually { repository.editBusinessConfig.value.id == "config-1" }
    }

    @Test
    fun `stores are created, retrieved, updated and deleted`() {
        val network = BusinessStoreNetworkHandler.shared()
        // Creates a store for mart and returns its payload, failing on a null response or payload.
        val create = { name: String -> await<CreateBusinessStoreResponse?> { network.createStore(CreateBusinessStoreRequest(mart, name), it) }!!.payload!! }
        val listed = { await<RetrieveBusinessStoreResponse?> { network.retrieveStores(mart, it) }!!.payload.map { it.storeName } }
        val main = create("Main Street")
        val airport = create("Airport")
        assertEquals(listOf("Main Street", "Airport"), listed())

        // The id is set again on the copy so the update targets Main Street; the response keeps
        // that id with the new name.
        val renamed = await<CreateBusinessStoreResponse?> { network.updateStore(main.copy(storeName = "High Street").apply { id = main.id }, it) }!!.payload!!
        assertEquals(main.id to "High Street", renamed.id to renamed.storeName)
        assertTrue(await { network.deleteStore(airport.id, it) })
        assertEquals(listOf("High Street"), listed())
    }

    @Test
    fun `connections are requested, listed, accepted and rejected`() {
        val network = BusinessConnectionNetwork.shared()
        val create = { from: String, to: String -> await<BusinessConnectionCreateResponse?> { network.create(BusinessConnectionCreateRequest(from, to), it) }!!.payload!! }
        val toCafe = create(mart, cafe)
        // A request coming in to mart, to show that retrieve lists both directions.
        val fromThird = create("seed-business-3", mart)
        assertEquals(listOf("PENDING", "PENDING"), listOf(toCafe.status, fromThird.status))
        val ofMart = await<BusinessConnectionRetrieveResponse?> { network.retrieve(BusinessConnectionRetrieveRequest(mart), it) }!!.payload
        assertEquals(listOf(toCafe.id, fromThird.id), ofMart.map { it.id })

        assertEquals("ACCEPTED", await<BusinessConnectionActionResponse?> { network.accept(BusinessConnectionActionRequest(toCafe.id), it) }!!.payload!!.status)
        assertEquals("REJECTED", await<BusinessConnectionActionResponse?> { network.reject(BusinessConnectionActionRequest(fromThird.id), it) }!!.payload!!.status)
        // cafe sees only its accepted request from mart; the rejected one was between mart and
        // seed-business-3.
        assertEquals(listOf("ACCEPTED"), ok { network.retrieveAsync(BusinessConnectionRetrieveRequest(cafe)) }.payload.map { it.status })
    }

    @Test
    fun `analytics counts the business's live customers and employees and its low-stock products`() {
        // A live business owned by the signed-in user.
        val shop = server.store.insert("business", doc("name" to "Corner Shop", "userId" to signedInUser.id, "isDeleted" to 0)).str("id")
        // Three customers, one marked deleted, so 2 are counted.
        listOf(0, 0, 1).forEach { server.store.insert("customer", doc("businessId" to shop, "isDeleted" to it)) }
        server.store.insert("employee", doc("businessId" to shop, "isDeleted" to 0))
        // Milk's stock 2 is under its reorder level 6, so it is low; Salt's 9 is above its level
        // 4, so it is not.
        val low = server.store.insert("product", doc("businessId" to shop, "name" to "Milk", "currentStock" to 2, "reorderLevel" to 6, "price" to 3000)).str("id")
        server.store.insert("product", doc("businessId" to shop, "name" to "Salt", "currentStock" to 9, "reorderLevel" to 4, "price" to 2000))
        val request = RetrieveAnalyticsRequest(shop, "2025-01-01", "2025-12-31")

        val payload = call<AnalyticsResponse?> { cb -> BusinessAnalyticsNetwork.shared().retrieve(request, cb) }!!.payload!!
        assertEquals(2L to 1L, payload.customerCount to payload.employeeCount)
        assertEquals(listOf(low to 2L), payload.lowStockProducts.map { it.productId to it.currentStock })
        // The suspend form must give the same payload as the callback form.
        assertEquals(payload, ok { BusinessAnalyticsNetwork.shared().retrieveAsync(request) }.payload)
    }

    @Test
    fun `requests that the server rejects give ApiError Server, and null or false in the callback forms`() {
        // A name of one space is rejected with 400, and the view model's create reports false.
        rejected(400) { BusinessTypeNetwork.shared().createAsync(CreateBusinessTypeRequest(" ")) }
        assertFalse(await { BusinessTypeViewModel().create(" ", it) })

        val config = BusinessConfigNetwork.shared()
        // An unknown business gives 404 in the Result form and null in the callback form.
        rejected(404) { config.createBusinessConfigAsync(CreateBusinessConfigRequest("no-such-business")) }
        assertNull(call { cb -> config.createBusinessConfig(CreateBusinessConfigRequest("no-such-business"), cb) })
        rejected(404) { config.retrieveAllProductAsync(RetrieveProductRequest("no-such-business")) }
        assertNull(call { cb -> config.retrieveAllProduct(RetrieveProductRequest("no-such-business"), cb) })

        val stores = BusinessStoreNetworkHandler.shared()
        // Deleting an unknown store gives 404, or false through the callback.
        rejected(404) { stores.deleteStoreAsync("no-such-store") }
        assertFalse(await { stores.deleteStore("no-such-store", it) })
        assertNull(await<CreateBusinessStoreResponse?> { stores.createStore(CreateBusinessStoreRequest("no-such-business", "Kiosk"), it) })

        val connections = BusinessConnectionNetwork.shared()
        rejected(404) { connections.createAsync(BusinessConnectionCreateRequest(mart, "no-such-business")) }
        assertNull(await<BusinessConnectionCreateResponse?> { connections.create(BusinessConnectionCreateRequest(mart, "no-such-business"), it) })
        rejected(404) { connections.acceptAsync(BusinessConnectionActionRequest("no-such-connection")) }

        val analytics = RetrieveAnalyticsRequest("no-such-business", "", "")
        rejected(404) { BusinessAnalyticsNetwork.shared().retrieveAsync(analytics) }
        assertNull(call<AnalyticsResponse?> { cb -> BusinessAnalyticsNetwork.shared().retrieve(analytics, cb) })

        // Points the API at port 1 on localhost, where no server is expected; retrieve must still
        // call back, with a non-empty string.
        System.setProperty("seldaro.api.url", "http://localhost:1")
        assertTrue(await<String> { BusinessTypeViewModel().retrieve(it) }.isNotEmpty())
    }
}
