package com.seldaro.storage

import java.io.File

/** The local storage folder: system property `seldaro.storage.dir`, read on each use. */
internal fun storageDir(): File {
    val dir = File(System.getProperty("seldaro.storage.dir") ?: "${System.getProperty("user.home")}/.seldaro")
    dir.mkdirs()
    return dir
}
