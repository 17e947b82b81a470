/*
 * Creates the shared Ktor client on the CIO engine, using AppJson for JSON bodies and bounding
 * both request and connect time.
 */
package com.seldaro.core.network.rest

import com.seldaro.core.network.AppJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

/** The one HTTP client of the network classes. */
val seldaroClient: HttpClient = HttpClient(CIO) {
    install(ContentNegotiation) { json(AppJson.json) }
    // A whole request may take up to 30 s, and opening the connection up to 10 s.
    install(HttpTimeout) {
        requestTimeoutMillis = 30_000
        connectTimeoutMillis = 10_000
    }
}
