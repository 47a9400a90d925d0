/*
 * Picks the colours and slot placement shown for the two remotes and derives an accent colour from
 * their LEDs or from the receiver's back LED.
 */
package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.essential_customize.EssentialUnknownRemoteLedColors
import com.veltanix.manager.features.essential_customize.toEssentialLedPreviewColors
import com.veltanix.sdk.product.essential.DeckId

/**
 * Picks the first preview colour that has some alpha and a non-zero channel.
 */
fun EssentialRemoteState.firstVisibleLedColor(): Color? =
    ledColors.toEssentialLedPreviewColors().firstOrNull { it.isVisibleLedColor() }

fun essentialAccentColorOrNull(
    receiverBackLedColor: Color?,
    left: EssentialRemoteState?,
    right: EssentialRemoteState?,
): Color? {
    val states = listOfNotNull(left, right)
    val presentStates = states.filter { it.isPresent() }

    // Present remotes win first, then any given remote. The receiver's back LED is used only when
    // at least one remote state was passed, so two nulls always give null.
    return presentStates.firstNotNullOfOrNull { it.firstVisibleLedColor() }
        ?: states.firstNotNullOfOrNull { it.firstVisibleLedColor() }
        ?: receiverBackLedColor?.takeIf { states.isNotEmpty() && it.isVisibleLedColor() }
}

/**
 * An unpaired remote shows the unknown-remote palette instead of its reported colours.
 */
fun EssentialRemoteState.receiverLedColors(): List<Color> =
    if (isPaired) ledColors.toEssentialLedPreviewColors() else EssentialUnknownRemoteLedColors

/**
 * Deck A is expected on the left and deck B on the right.
 */
fun EssentialRemoteState.isDockedInExpectedSlot(): Boolean =
    isDocked && position == deck.defaultEssentialRemotePosition()

fun DeckId.defaultEssentialRemotePosition(): EssentialRemotePosition =
    when (this) {
        DeckId.A -> EssentialRemotePosition.LEFT
        DeckId.B -> EssentialRemotePosition.RIGHT
    }

private fun EssentialRemoteState.isPresent(): Boolean =
    isDetectedByReceiver || isDocked || isCalibrating

/**
 * Fully transparent or black colours count as unlit.
 */
private fun Color.isVisibleLedColor(): Boolean =
    alpha > 0f && (red > 0f || green > 0f || blue > 0f)
