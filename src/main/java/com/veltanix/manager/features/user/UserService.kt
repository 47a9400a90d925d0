/*
 * Stand-in for the account service, which is not rebuilt: there is no sign-in, and the current
 * user is always the local user of this computer.
 */
package com.veltanix.manager.features.user

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class User(
    val userId: String,
    val name: String,
    val djName: String?,
)

class UserService {
    private val user = MutableStateFlow<User?>(
        System.getProperty("user.name").let { User(userId = "local", name = it, djName = it) },
    )

    val currentUser: StateFlow<User?> = user.asStateFlow()
}

/** Advanced roles come with a signed-in account; the local user has none. */
fun User.hasAdvancedRole(): Boolean = false
