/*
 * Turns saved color customizations into analytics events while passing every action along a
 * middleware chain. Each action goes onward first. Only a ColorsSaved action then yields events:
 * one per remote deck, plus one for the receiver USB LED when that color is set. The events are
 * logged on the given coroutine scope, so dispatch never waits on logging.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.utils.Middleware
import com.veltanix.manager.utils.toAnalyticsHex
import com.veltanix.sdk.product.essential.DeckId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EssentialCustomizeAnalyticsMiddleware(
    private val coroutineScope: CoroutineScope,
    private val analyticsManager: AnalyticsManager
) : Middleware<EssentialCustomizeAction, Any?> {

    override fun onDispatched(
        context: Middleware.Context<EssentialCustomizeAction, Any?>,
        action: EssentialCustomizeAction
    ) {
        // Forwarding comes first, so later middleware and reducers handle every action, including
        // ColorsSaved, before any event is built.
        context.next(action)
        when (action) {
            is EssentialCustomizeAction.ColorsSaved -> {
                // Events are built from the action before the coroutine starts, so the launched
                // block only logs them.
                val analyticsEvents = analyticsEvents(action)
                coroutineScope.launch {
                    // One coroutine logs the events in list order: all remote decks, then the LED
                    // event.
                    analyticsEvents.forEach { analyticsEvent ->
                        analyticsManager.logEvent(
                            analyticsEvent.type,
                            analyticsEvent.properties
                        )
                    }
                }
            }

            else -> Unit
        }
    }

    private fun analyticsEvents(colorsSaved: EssentialCustomizeAction.ColorsSaved): List<AnalyticsEvent> {
        // Each entry of remoteColors is split into its deck id and color list and gives exactly
        // one event.
        val remoteColorsEvents = colorsSaved.remoteColors.map { (deckId, colors) ->
            AnalyticsEvent(
                type = "phase_ess_customize_remote_colors_triggered",
                properties = remoteColorAnalyticsProperties(
                    colors = colors,
                    deckId = deckId
                )
            )
        }

        // A null usbLedColor gives no LED event, so two decks and no LED color produce just two
        // events.
        val usbLedColorEvent = colorsSaved.usbLedColor?.let {
            AnalyticsEvent(
                type = "phase_ess_customize_receiver_usb_led_color_triggered",
                properties = mapOf("color" to it.toAnalyticsHex())
            )
        }

        return remoteColorsEvents + listOfNotNull(usbLedColorEvent)
    }

    /**
     * Colors join with commas and no spaces, so two colors give "hexA,hexB"; an empty list gives
     * "" and counts as "gradient", since zero distinct values is not one.
     */
    private fun remoteColorAnalyticsProperties(colors: List<Color>, deckId: DeckId) = mapOf(
        "deck_id" to deckId.analyticsName(),
        "color_type" to colors.toAnalyticsColorType(),
        "colors" to colors.joinToString(",") { it.toAnalyticsHex() }
    )

    /**
     * Deck names are lowercased for analytics.
     */
    private fun DeckId.analyticsName(): String = name.lowercase()

    // "solid" when every color has the same hex value, otherwise "gradient"
    private fun List<Color>.toAnalyticsColorType(): String =
        if (map { it.toAnalyticsHex() }.distinct().size == 1) "solid" else "gradient"

    private data class AnalyticsEvent(
        val type: String,
        val properties: Map<String, String>
    )
}
