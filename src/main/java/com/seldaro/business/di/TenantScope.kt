package com.seldaro.business.di

import com.seldaro.core.multitenant.TenantSwitchBroadcast
import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Clears this object whenever the active tenant changes.
 *
 * Usage: attach to any module var that holds tenant-specific data.
 *
 *   var data: BusinessLoginResponse? by mutableStateOf(null).clearOnTenantSwitch { value = null }
 *
 * The last seen appId is remembered, so a switch to the same tenant does not clear.
 */
fun <T> T.clearOnTenantSwitch(clear: T.() -> Unit): T {
    // Seeded with the appId current at attach time, so a later broadcast of that same tenant
    // leaves the data untouched.
    var lastAppId = SeldaroClientConfig.appId
    TenantSwitchBroadcast.subscribe { newAppId ->
        if (newAppId != lastAppId) {
            lastAppId = newAppId
            clear()
        }
    }
    return this
}
