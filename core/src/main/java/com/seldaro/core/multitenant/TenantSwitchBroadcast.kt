package com.seldaro.core.multitenant

import com.seldaro.core.network.rest.SeldaroClientConfig
import java.util.concurrent.CopyOnWriteArrayList

/** Tells the subscribers when the active tenant (app id) changes. */
object TenantSwitchBroadcast {
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun subscribe(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    /** Makes [appId] the active tenant and tells every subscriber. */
    fun switchTenant(appId: String) {
        SeldaroClientConfig.appId = appId
        listeners.forEach { it(appId) }
    }
}
