/*
 * The dashboard's wide layout: its design size and the density growth and scale derived from the
 * available space, the three columns, and the two backdrops drawn behind them.
 */
package com.veltanix.manager.ui_components.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Width the wide dashboard is designed for. */
private val DesignWidth = 1020.dp
private const val MaxGrowth = 1.5f

/** How much the density grows so the design fills a large body: at least 1, at most 1.5. */
fun Density.dashboardGrowth(widthPx: Int, heightPx: Int, aspectRatio: Float): Float =
    (minOf(widthPx.toFloat(), heightPx * aspectRatio) / DesignWidth.toPx()).coerceIn(1f, MaxGrowth)

/** The body width in px of the grown density. */
fun Density.dashboardDesignWidthPx(widthPx: Int, growth: Float): Float = widthPx / growth

/** Shrink factor (at most 1) for bodies narrower than the design width. */
fun Density.dashboardScale(designWidthPx: Float): Float = (designWidthPx / DesignWidth.toPx()).coerceIn(0.4f, 1f)

fun Density.scaledBy(growth: Float): Density = Density(density * growth, fontScale)

/**
 * Lays out three children side by side at full height: the outer two take a quarter of the width
 * each, never below [minSide], and the middle one the rest.
 */
@Composable
fun DashboardColumns(minSide: Dp, content: @Composable () -> Unit) {
    Layout(content, Modifier.fillMaxSize()) { measurables, constraints ->
        val width = constraints.maxWidth
        val side = maxOf(minSide.roundToPx(), width / 4).coerceAtMost(width / 3)
        val widths = listOf(side, (width - 2 * side).coerceAtLeast(0), side)
        val placeables = measurables.take(3).mapIndexed { i, m -> m.measure(Constraints.fixed(widths[i], constraints.maxHeight)) }
        layout(width, constraints.maxHeight) {
            var x = 0
            placeables.forEachIndexed { i, p -> p.place(x, 0); x += widths[i] }
        }
    }
}

/** Two overlapping glows, [leftColor] on the left and [rightColor] on the right; callers blur it. */
@Composable
fun DashboardBackgroundAccentShape(
    modifier: Modifier = Modifier,
    leftColor: Color = MaterialTheme.colorScheme.primary,
    rightColor: Color = MaterialTheme.colorScheme.primary,
) {
    Canvas(modifier) {
        val r = size.minDimension / 4
        drawCircle(leftColor.copy(alpha = 0.35f), r, Offset(size.width / 2 - r * 0.6f, size.height / 2))
        drawCircle(rightColor.copy(alpha = 0.35f), r, Offset(size.width / 2 + r * 0.6f, size.height / 2))
    }
}

/** Faint curves across the body; flatter when an update banner takes height. */
@Composable
fun DashboardCurvedLinesBackground(scale: Float, updateAvailable: Boolean) {
    Canvas(Modifier.fillMaxSize()) {
        val depth = size.height * if (updateAvailable) 0.12f else 0.2f
        val stroke = Stroke(width = 1.dp.toPx() * scale)
        val brush = Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.12f), Color.Transparent))
        for (i in 1..3) {
            val y = size.height * (0.35f + i * 0.15f)
            val path = Path().apply {
                moveTo(0f, y)
                quadraticTo(size.width / 2, y + depth, size.width, y)
            }
            drawPath(path, brush, style = stroke)
        }
    }
}
