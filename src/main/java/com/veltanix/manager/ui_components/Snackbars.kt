/*
 * Success and error snackbars shown at the bottom of the screen; each hides itself after a few
 * seconds or when its close action is pressed.
 */
package com.veltanix.manager.ui_components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.app_theme.ui.AppColors
import kotlinx.coroutines.delay

@Composable
fun SuccessSnackbar(isVisible: Boolean, message: String?, onDismiss: () -> Unit) =
    MessageSnackbar(isVisible, message, AppColors.green, onDismiss)

@Composable
fun ErrorSnackbar(isVisible: Boolean, message: String?, onDismiss: () -> Unit) =
    MessageSnackbar(isVisible, message, AppColors.red, onDismiss)

@Composable
private fun MessageSnackbar(isVisible: Boolean, message: String?, color: Color, onDismiss: () -> Unit) {
    // When hidden or without a message, nothing is composed, so a pending timer leaves composition
    // and is cancelled.
    if (!isVisible || message == null) return
    // Keyed on the message: a new message restarts the 4 second countdown, while recomposing with
    // the same text keeps the running one.
    LaunchedEffect(message) {
        delay(4_000)
        // Both the timer and the OK button only call onDismiss. The bar disappears only when the
        // caller sets isVisible to false or clears the message; the timer does not run again for
        // the same message.
        onDismiss()
    }
    // Fills the parent so the bar can sit at the bottom centre with a 24 dp margin. The parent
    // must let it overlay the other content.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
        Snackbar(
            containerColor = color,
            contentColor = Color.White,
            action = { TextButton(onClick = onDismiss) { Text("OK", color = Color.White) } },
        ) { Text(message) }
    }
}
