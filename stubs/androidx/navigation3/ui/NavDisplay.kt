/*
 * Stand-in for androidx.navigation3's ui (its runtime is not served by Maven Central): shows the
 * entry of the last key of a back stack, animating between keys.
 */
package androidx.navigation3.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavEntryDecorator
import androidx.navigation3.runtime.NavKey

/**
 * This stub never calls onBack, while the library's NavDisplay calls it when the user goes back.
 */
@Composable
fun <T : NavKey> NavDisplay(
    backStack: List<T>,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    onBack: () -> Unit = {},
    entryDecorators: List<NavEntryDecorator<T>> = emptyList(),
    transitionSpec: AnimatedContentTransitionScope<*>.() -> ContentTransform = { fadeIn() togetherWith fadeOut() },
    entryProvider: (T) -> NavEntry<T>,
) {
    val key = backStack.lastOrNull() ?: return
    AnimatedContent(key, modifier, transitionSpec = { transitionSpec() }, contentAlignment = contentAlignment) { shown ->
        val entry = entryProvider(shown)
        entryDecorators.foldRight<NavEntryDecorator<T>, @Composable () -> Unit>({ entry.content(entry.key) }) { decorator, inner ->
            { decorator.Decorate(NavEntry(entry.key, entry.contentKey) { inner() }) }
        }()
    }
}
