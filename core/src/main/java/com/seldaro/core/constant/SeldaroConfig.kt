package com.seldaro.core.constant

/** Where the REST API is: the base URL comes from the `seldaro.api.url` system property. */
class SeldaroConfig {
    fun getRestApiEndPointFor(endPoint: String, appServiceKey: String): String =
        System.getProperty("seldaro.api.url", "http://localhost:8080").trimEnd('/') + endPoint + appServiceKey

    companion object {
        private val instance by lazy { SeldaroConfig() }
        fun shared(): SeldaroConfig = instance
    }
}
