package com.seldaro.core.error

/** A failed REST call: a server answer, a transport failure or a timeout. */
sealed class ApiError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server answered, but not with a usable success (non-2xx, empty or undecodable body). */
    class Server(val code: String, override val message: String, val httpCode: Int) : ApiError(message)

    /** The request or the read of its answer failed. */
    class Network(val code: String, override val message: String, override val cause: Throwable? = null) :
        ApiError(message, cause)

    /** No answer within the client's time limit. */
    class Timeout(override val message: String, override val cause: Throwable? = null) : ApiError(message, cause)
}
