/*
 * How a product family draws its device in the app's shared screens, and the marker for the
 * device picture that keeps its place while screens change around it.
 */
package com.veltanix.manager.ui_components.phase.product

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.veltanix.manager.features.app.ui.LocalProductMorphScope
import com.veltanix.manager.product.ProductFamily

interface ProductDeviceVisual {
    val family: ProductFamily

    /** Vertical offset of the onboarding content under the picture. */
    val onboardingContentOffset: Dp

    fun dialogWidth(square: Dp, contentWidth: Dp): Dp

    @Composable
    fun Render(size: Dp, modifier: Modifier)

    @Composable
    fun OnboardingRender(size: Dp, scale: Float, modifier: Modifier)

    /** The accent colours the device shows, each side falling back to its theme colour. */
    @Composable
    fun rememberAccentColors(themeLeft: Color, themeRight: Color): Pair<Color, Color>
}

/**
 * Inside ProvideProductMorphScope the picture is sized from the look-ahead layout, so it jumps to
 * its final size while the layout around it still moves; elsewhere [modifier] is returned as is.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun productMorph(modifier: Modifier): Modifier {
    val scope = LocalProductMorphScope.current ?: return modifier
    return with(scope) { modifier.skipToLookaheadSize() }
}
