package com.seldaro.core.di

import org.koin.mp.KoinPlatform

/** Looks up the module's singletons in the global Koin that the host started. */
object SeldaroKoin {
    inline fun <reified T : Any> get(): T = KoinPlatform.getKoin().get()
}
