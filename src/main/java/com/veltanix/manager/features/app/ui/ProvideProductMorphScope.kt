/*
 * The scope in which a product's picture keeps its place while the layout around it changes:
 * content inside lays out in look-ahead, and productMorph marks the picture.
 */
package com.veltanix.manager.features.app.ui

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

@OptIn(ExperimentalSharedTransitionApi::class)
val LocalProductMorphScope = staticCompositionLocalOf<SharedTransitionScope?> { null }

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun ProvideProductMorphScope(content: @Composable () -> Unit) {
    SharedTransitionLayout {
        CompositionLocalProvider(LocalProductMorphScope provides this, content = content)
    }
}
