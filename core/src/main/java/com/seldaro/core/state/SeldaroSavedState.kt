package com.seldaro.core.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import java.util.concurrent.ConcurrentHashMap

/** A view model's saved state: one flow per key, kept for the life of the state. */
class SeldaroSavedState private constructor() {
    private val flows = ConcurrentHashMap<String, MutableStateFlow<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> asMutableStateFlow(key: String, serializer: KSerializer<T>, initial: T): MutableStateFlow<T> =
        flows.getOrPut(key) { MutableStateFlow(initial) } as MutableStateFlow<T>

    companion object {
        fun inMemory(): SeldaroSavedState = SeldaroSavedState()
    }
}
