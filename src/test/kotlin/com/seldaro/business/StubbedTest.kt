package com.seldaro.business

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.di.businessModule
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.stub.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.fail

/**
 * Runs each test as a host runs the module: the REST stand-in on a free port, storage in a temp folder,
 * Koin started with [businessModule] and [signedInUser] signed in.
 */
abstract class StubbedTest {
    lateinit var server: StubServer

    /**
     * A new folder for each test instance, deleted after each test.
     */
    val storageDir: Path = Files.createTempDirectory("seldaro-test")

    open val signedInUser = SeldaroUser(name = "Asha Rao", mobile = "9800000001", dialCode = "+91", emailId = "asha@example.com")
        .apply { id = "user-asha" }

    @BeforeEach
    fun startHost() {
        server = StubServer().start()
        // Set before startKoin so the module picks up this test's port and folder.
        System.setProperty("seldaro.api.url", "http://localhost:${server.port}")
        System.setProperty("seldaro.storage.dir", storageDir.toString())
        startKoin { modules(businessModule) }
        // Signs in directly without a request. Subclasses can override signedInUser.
        AuthHandler.shared().repository.authUser.value = signedInUser
    }

    @AfterEach
    fun stopHost() {
        stopKoin()
        server.stop()
        storageDir.toFile().deleteRecursively()
    }

    /** Runs [call] and waits for the value that it hands to its callback. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val result = CompletableFuture<T>()
        call { result.complete(it) }
        // Throws TimeoutException if the callback does not run within 10 s. Calls after the first
        // are ignored.
        return result.get(10, TimeUnit.SECONDS)
    }

    /** Waits until [condition] holds. */
    fun eventually(condition: () -> Boolean) {
        // Polls every 20 ms and fails after about 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            Thread.sleep(20)
        }
    }
}
