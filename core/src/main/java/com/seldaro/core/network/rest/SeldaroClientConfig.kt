package com.seldaro.core.network.rest

/** The client's active tenant. */
object SeldaroClientConfig {
    @Volatile
    var appId: String = ""
}
