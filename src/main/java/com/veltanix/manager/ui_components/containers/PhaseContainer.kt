/*
 * The app's card: a rounded panel with an optional title header. Callers use two sets of
 * parameter names, so there are two overloads over one layout, plus one taking string resources.
 */
package com.veltanix.manager.ui_components.containers

import androidx.compose.ui.graphics.luminance
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The one shape used for the clip, the background and the border, so all three follow the same 12
 * dp corners.
 */
private val Shape = RoundedCornerShape(12.dp)
/**
 * The default background gradient, drawn top to bottom. Its first colour also decides, in
 * ContainerLayout, which colour scheme the content gets.
 */
private val DefaultBackground = persistentListOf(Color(0xFF262626), Color(0xFF1C1C1C))
/**
 * The default border gradient. The first overload uses it only when no borderBrush is given; the
 * second overload always uses it.
 */
private val DefaultBorder = persistentListOf(Color(0x33FFFFFF), Color(0x14FFFFFF))

/** Header row trailing content, bordered by [borderBrush] (or a gradient of [borderColors]). */
@Composable
fun PhaseContainer(
    modifier: Modifier = Modifier,
    title: String? = null,
    subTitle: String? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    paddingValues: PaddingValues = PaddingValues(24.dp),
    borderWidth: Dp = 1.dp,
    borderColors: ImmutableList<Color> = DefaultBorder,
    borderBrush: Brush? = null,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) = ContainerLayout(
    modifier, title, subTitle, paddingValues, DefaultBackground, borderBrush ?: Brush.verticalGradient(borderColors), borderWidth,
    horizontalAlignment, trailingContent, null, false, null, content,
)

/** Header with a background layer and trailing content, an optional divider and a footer. */
@Composable
fun PhaseContainer(
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    contentPadding: PaddingValues = PaddingValues(24.dp),
    backgroundColors: ImmutableList<Color> = DefaultBackground,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    headerTrailingContent: (@Composable () -> Unit)? = null,
    headerBackgroundContent: (@Composable BoxScope.() -> Unit)? = null,
    useDivider: Boolean = false,
    footerContent: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) = ContainerLayout(
    modifier, title, subtitle, contentPadding, backgroundColors, Brush.verticalGradient(DefaultBorder), 1.dp,
    horizontalAlignment, headerTrailingContent, headerBackgroundContent, useDivider, footerContent, content,
)

/**
 * Resolves both resources during composition and passes them to the overload that takes
 * `subtitle`. The card therefore gets the default background, border and 24 dp padding, with no
 * header trailing content, divider or footer.
 */
@Composable
fun PhaseContainer(
    title: StringResource,
    subtitle: StringResource,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = PhaseContainer(modifier, title = stringResource(title), subtitle = stringResource(subtitle), content = content)

/**
 * The shared body of every overload. The card column is clipped, painted and then bordered. A
 * header is drawn only when a title or subtitle exists, and the same padding is applied to both
 * the header row and the body.
 */
@Composable
private fun ContainerLayout(
    modifier: Modifier,
    title: String?,
    subtitle: String?,
    padding: PaddingValues,
    backgroundColors: List<Color>,
    border: Brush,
    borderWidth: Dp,
    horizontalAlignment: Alignment.Horizontal,
    headerTrailing: (@Composable () -> Unit)?,
    headerBackground: (@Composable BoxScope.() -> Unit)?,
    useDivider: Boolean,
    footer: (@Composable ColumnScope.() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A gradient needs at least two colours, so a single colour is repeated to give a flat fill,
    // e.g. [c] becomes [c, c]. An empty list gives a transparent fill.
    val background = if (backgroundColors.size > 1) Brush.verticalGradient(backgroundColors) else Brush.verticalGradient(List(2) { backgroundColors.firstOrNull() ?: Color.Transparent })
    // On a dark background the content takes the dark colour scheme, so its text stays readable.
    val scheme = if ((backgroundColors.firstOrNull()?.luminance() ?: 1f) < 0.5f) {
        // Builds a fresh dark scheme but keeps the current primary and onPrimary, so accent
        // colours look the same on dark cards.
        darkColorScheme(primary = MaterialTheme.colorScheme.primary, onPrimary = MaterialTheme.colorScheme.onPrimary)
    } else {
        // Used on light backgrounds, and also when the colour list is empty, because the luminance
        // then defaults to 1.
        MaterialTheme.colorScheme
    }
    // Only the content inside this theme sees the chosen scheme; the caller's surroundings keep
    // their own.
    MaterialTheme(colorScheme = scheme) {
    // Text with no explicit colour takes the scheme's onSurface, so it follows the dark or light
    // choice made above.
    CompositionLocalProvider(LocalContentColor provides scheme.onSurface) {
    // The order matters. Clipping before the background keeps the fill inside the rounded corners,
    // and the border is drawn last, on top, along the same Shape.
    Column(modifier.clip(Shape).background(background).border(borderWidth, border, Shape)) {
        // With neither a title nor a subtitle, the whole header block is skipped, including the
        // background layer, the trailing content and the divider, even if they were passed.
        if (title != null || subtitle != null) {
            // The Box stacks its children, so the header background layer is drawn beneath the
            // title row.
            Box {
                // Invoked with the Box scope so the layer can align or size itself within the
                // header.
                headerBackground?.invoke(this)
                // Alignment.Top keeps the trailing content level with the top of the title rather
                // than centred on both text lines.
                Row(Modifier.fillMaxWidth().padding(padding), verticalAlignment = Alignment.Top) {
                    // Weight 1 gives the titles all the width left after the trailing content, so
                    // long titles wrap instead of pushing that content out.
                    Column(Modifier.weight(1f)) {
                        title?.let { Text(it, fontSize = 18.sp) }
                        // The subtitle is always smaller and grey, whichever colour scheme was
                        // chosen.
                        subtitle?.let { Text(it, fontSize = 13.sp, color = AppColors.gray) }
                    }
                    headerTrailing?.invoke()
                }
            }
            // The divider sits inside the header block, so it separates the header from the body
            // and never appears without a header.
            if (useDivider) HorizontalDivider()
        }
        // The horizontal alignment applies to the content and the footer alike.
        Column(Modifier.fillMaxWidth().padding(padding), horizontalAlignment = horizontalAlignment) {
            content()
            // The footer follows the content in the same padded column, with no spacing added
            // between them.
            footer?.invoke(this)
        }
    }
}
    }
}
