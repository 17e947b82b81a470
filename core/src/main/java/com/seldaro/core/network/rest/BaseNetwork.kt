package com.seldaro.core.network.rest

import com.seldaro.core.network.AppJson
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

/** Base of the network classes: the decoder of their answers. */
open class BaseNetwork(client: HttpClient = seldaroClient) {
    val decoder: Json = AppJson.json
}
