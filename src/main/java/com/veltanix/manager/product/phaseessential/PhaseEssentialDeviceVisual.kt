/*
 * Draws the Essential receiver for the product UI and derives accent colours from its live LED
 * state. The normal and onboarding renders both lead to the same 3D view. That view collects the
 * remote left and right states from the USB service, bound to the lifecycle. Every dimension is a
 * fraction of the single size argument, so the whole visual scales with it.
 */
package com.veltanix.manager.product.phaseessential

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.firstVisibleLedColor
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.ui_components.phase.product.ProductDeviceVisual
import com.veltanix.manager.ui_components.phase.receiver.EssentialReceiver3DView

internal class PhaseEssentialDeviceVisual(
    private val essentialUsbService: EssentialUsbService,
) : ProductDeviceVisual {
    override val family: ProductFamily
        get() = PhaseEssential

    override val onboardingContentOffset: Dp
        get() = 0.dp

    /**
     * The dialog width always equals the square, and contentWidth is ignored.
     */
    override fun dialogWidth(square: Dp, contentWidth: Dp): Dp = square

    @Composable
    override fun Render(size: Dp, modifier: Modifier) {
        EssentialReceiverVisual(
            modifier = modifier.fitted(size),
        )
    }

    @Composable
    override fun OnboardingRender(size: Dp, scale: Float, modifier: Modifier) {
        EssentialReceiverVisual(
            modifier = Modifier
                .padding(
                    top = size * ARTBOARD_TOP_PADDING_FRACTION,
                    bottom = size * ARTBOARD_BOTTOM_PADDING_FRACTION,
                )
                .then(modifier)
                .fitted(size),
        )
    }

    @Composable
    override fun rememberAccentColors(themeLeft: Color, themeRight: Color): Pair<Color, Color> {
        val leftState by essentialUsbService.remoteLeftState().collectAsStateWithLifecycle()
        val rightState by essentialUsbService.remoteRightState().collectAsStateWithLifecycle()
        // Each side falls back to its own theme colour when its state is null or yields no visible
        // LED colour, so one side can show a live colour while the other shows the theme.
        val leftAccent = leftState?.firstVisibleLedColor() ?: themeLeft
        val rightAccent = rightState?.firstVisibleLedColor() ?: themeRight
        return leftAccent to rightAccent
    }

    /**
     * For a size of 140dp the height is about 100dp. aspectRatio then sets the width to that
     * height times the ratio, about 78dp.
     */
    private fun Modifier.fitted(size: Dp): Modifier =
        height(size * FITTED_HEIGHT_FRACTION)
            .aspectRatio(FITTED_ASPECT_RATIO)

    @Composable
    private fun EssentialReceiverVisual(modifier: Modifier) {
        // These collections are separate from the ones in rememberAccentColors, so colour and
        // rendering each follow the service's state flows on their own.
        val leftState by essentialUsbService.remoteLeftState().collectAsStateWithLifecycle()
        val rightState by essentialUsbService.remoteRightState().collectAsStateWithLifecycle()

        EssentialReceiver3DView(
            leftState,
            rightState,
            modifier,
        )
    }

    private companion object {
        const val FITTED_ASPECT_RATIO = 0.77969956f
        const val FITTED_HEIGHT_FRACTION = 0.71428573f

        const val ARTBOARD_TOP_PADDING_FRACTION = 0.10490856f
        const val ARTBOARD_BOTTOM_PADDING_FRACTION = 0.05967276f
    }
}
