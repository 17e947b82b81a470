/*
 * Each store loads the whole file, sets one key and writes the file back, and each retrieve loads
 * it again, so changes made by another writer are seen on the next call. Both methods synchronize
 * on the instance. shared() hands out one lazily created instance, but the constructor is public,
 * so separately built instances do not lock against each other.
 */
package com.seldaro.storage.store

import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.storageDir
import java.io.File
import java.util.Properties

/**
 * UserDefaults
 *
 * Key-value preferences kept in a properties file in the storage folder.
 * Scoped keys are prefixed with the active tenant's app id.
 */
class UserDefaults {

    @Synchronized
    fun store(key: String, value: String) {
        val properties = load()
        properties.setProperty(key, value)
        // Properties.store also writes a timestamp comment line at the top of the file.
        file().writer(Charsets.UTF_8).use { properties.store(it, null) }
    }

    @Synchronized
    fun retrieve(key: String): String {
        // A missing key returns an empty string, so an absent key and a stored empty value look
        // the same.
        return load().getProperty(key, "")
    }

    fun storeScoped(key: String, value: String) {
        store(scopedKey(key), value)
    }

    fun retrieveScoped(key: String): String {
        return retrieve(scopedKey(key))
    }

    /**
     * The tenant is read on each call, so with appId "shop1" the key "token" becomes
     * "shop1.token", even after a tenant switch.
     */
    private fun scopedKey(key: String): String = "${SeldaroClientConfig.appId}.$key"

    private fun file(): File = File(storageDir(), FILE_NAME)

    private fun load(): Properties {
        val properties = Properties()
        val file = file()
        if (file.exists()) {
            file.reader(Charsets.UTF_8).use { properties.load(it) }
        }
        return properties
    }

    companion object {
        private const val FILE_NAME = "user_defaults.properties"

        private val instance: UserDefaults by lazy { UserDefaults() }

        fun shared(): UserDefaults = instance
    }
}
