/*
 * Exposes the signed-in user, held in a state flow the host writes, and derives its id, name and
 * signed-in status from that value on each read, giving empty strings when no user is set. The
 * device id is kept in UserDefaults and reused on later reads.
 */
package com.seldaro.auth.core.handler

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.storage.store.UserDefaults
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/** Holds the signed-in user; the host sets it. */
class AuthRepository {
    val authUser: MutableStateFlow<SeldaroUser?> = MutableStateFlow(null)
}

/**
 * AuthHandler
 *
 * The signed-in user and this device's id.
 */
class AuthHandler {

    val repository = AuthRepository()

    val loggedInUser: SeldaroUser?
        get() = repository.authUser.value

    val userId: String
        get() = loggedInUser?.id ?: ""

    val userName: String
        get() = loggedInUser?.name ?: ""

    /** A UUID created once and kept in [UserDefaults]. */
    val deviceId: String
        @Synchronized get() {
            val saved = UserDefaults.shared().retrieve(DEVICE_ID_KEY)
            if (saved.isNotEmpty()) return saved
            val created = UUID.randomUUID().toString()
            UserDefaults.shared().store(DEVICE_ID_KEY, created)
            return created
        }

    fun isLoggedIn(): Boolean = loggedInUser != null

    companion object {
        private const val DEVICE_ID_KEY = "device_id"

        private val instance: AuthHandler by lazy { AuthHandler() }

        fun shared(): AuthHandler = instance
    }
}
