package com.seldaro.core.app

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/** Base of the view models: their coroutine scope, loading state and JSON decoder. */
open class AppViewModel(savedState: SeldaroSavedState = SeldaroSavedState.inMemory()) {
    /** Runs one block at a time, as a view model's main-thread scope does, so read-copy-emit steps don't overlap. */
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1) + SeldaroScope.loggingExceptionHandler(javaClass.simpleName))

    private val loading = MutableStateFlow(false)
    open val isLoading: StateFlow<Boolean> get() = loading

    val jsonDecoder: Json = AppJson.json

    fun startLoading() {
        loading.value = true
    }

    fun stopLoading() {
        loading.value = false
    }

    open fun changeSearchQuery(value: String) {
        performSearch(value)
    }

    open fun performSearch(value: String) {}
}
