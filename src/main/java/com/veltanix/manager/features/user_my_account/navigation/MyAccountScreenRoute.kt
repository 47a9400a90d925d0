/*
 * The account screen: shows who the current user is. Without sign-in this is the local user.
 */
package com.veltanix.manager.features.user_my_account.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.user.UserService
import com.veltanix.manager.ui_components.texts.TitleText
import org.koin.compose.koinInject

@Composable
fun MyAccountScreenRoute() {
    // Collection pauses while the lifecycle is below started and resumes with the latest user from
    // the shared UserService.
    val user by koinInject<UserService>().currentUser.collectAsStateWithLifecycle()
    Column(Modifier.padding(32.dp)) {
        TitleText("My account")
        Spacer(Modifier.height(16.dp))
        // Falls back from the DJ name to the account name, then to "-" when there is no user.
        Text(user?.djName ?: user?.name ?: "-", fontSize = 18.sp)
        // orEmpty keeps "null" out of the text when no user is set, leaving "Local user  (no
        // sign-in)".
        Text("Local user ${user?.userId.orEmpty()} (no sign-in)", color = AppColors.gray, fontSize = 13.sp)
    }
}
