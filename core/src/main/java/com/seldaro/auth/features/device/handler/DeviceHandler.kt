/*
 * Saves the active business id through UserDefaults.storeScoped under one fixed key, so each
 * change replaces the last value, and logs the change. One lazily built instance is shared.
 */
package com.seldaro.auth.features.device.handler

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.store.UserDefaults

/**
 * DeviceHandler
 *
 * Records which business this device is working in.
 */
class DeviceHandler {

    fun onBusinessChanged(businessId: String) {
        UserDefaults.shared().storeScoped(ACTIVE_BUSINESS_KEY, businessId)
        SeldaroLogger.d(TAG, "onBusinessChanged: active business $businessId")
    }

    companion object {
        private const val TAG = "DeviceHandler"
        private const val ACTIVE_BUSINESS_KEY = "device_active_business"

        private val instance: DeviceHandler by lazy { DeviceHandler() }

        fun shared(): DeviceHandler = instance
    }
}
