/*
 * Lets the last shown remote animate out after shown turns null. The SideEffect saves the remote
 * and its lift State after each composition, so the composition where shown becomes null still
 * finds them in ghost.
 */
@file:JvmName("VanishingRemoteKt")

package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.Ref
import com.veltanix.manager.features.essential_usb.EssentialRemoteState

/**
 * Keeps the last shown remote around once [shown] becomes null and lets it
 * animate out. Returns null when nothing is vanishing, once it has vanished,
 * or while the same remote is shown elsewhere.
 */
@Composable
fun rememberVanishingRemote(
    shown: EssentialRemoteState?,
    shownElsewhere: EssentialRemoteState?,
    lift: State<Float>,
    liftUndocked: Boolean,
): VanishingRemote? {
    val ghost = remember { Ref<Pair<EssentialRemoteState, State<Float>>>() }
    // Keyed on shown == null, so switching between two non-null remotes never builds a farewell.
    val farewell = remember(shown == null) {
        val leaf = ghost.value
        if (leaf != null && shown == null) {
            VanishingRemote(leaf.first, leaf.second.value, liftUndocked)
        } else {
            null
        }
    }
    val settled = remember(farewell) { mutableStateOf(false) }
    farewell?.let {
        LaunchedEffect(it) {
            it.vanish()
            // Setting settled makes the next composition return null.
            settled.value = true
        }
    }
    SideEffect {
        ghost.value = shown?.let { it to lift }
    }
    // Hides the farewell while shownElsewhere has the same serial number.
    return farewell
        ?.takeIf { !settled.value && it.remote.serialNumber != shownElsewhere?.serialNumber }
}
