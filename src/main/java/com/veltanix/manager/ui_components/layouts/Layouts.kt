/*
 * Layout helpers: a box that knows its constraints, a screen body that fits the window or scrolls
 * when a child reports it needs more height, an aspect-ratio sizer, a row that becomes a column
 * below a width, the app's vertical scrollbar, and the update banner.
 */
package com.veltanix.manager.ui_components.layouts

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veltanix.manager.utils.applyHandCursor
import kotlin.math.abs
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.BoxWithConstraints as FoundationBoxWithConstraints

@Composable
fun BoxWithConstraints(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) = FoundationBoxWithConstraints(modifier, contentAlignment, content = content)

/**
 * Height in px the children of a VerticalFitOrScroll lack: [requested] by reportMinHeight, [applied]
 * in the layout being measured.
 */
private class MissingHeight {
    var requested by mutableIntStateOf(0)
    var applied = 0
}

private val LocalMissingHeight = staticCompositionLocalOf<MissingHeight?> { null }

/**
 * Gives [content] at least the visible height, plus whatever a reportMinHeight child says it
 * lacks; content taller than the window scrolls.
 */
@Composable
fun VerticalFitOrScroll(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val missing = remember { MissingHeight() }
    FoundationBoxWithConstraints(modifier) {
        missing.applied = missing.requested
        val minHeight = if (constraints.hasBoundedHeight) constraints.maxHeight + missing.applied else 0
        Box(Modifier.verticalScroll(rememberScrollState())) {
            Box(Modifier.fillMaxWidth().heightIn(min = with(LocalDensity.current) { minHeight.toDp() }), propagateMinConstraints = true) {
                CompositionLocalProvider(LocalMissingHeight provides missing, content = content)
            }
        }
    }
}

/** Reports to the enclosing VerticalFitOrScroll the height this element needs for a given width. */
fun Modifier.reportMinHeight(minHeight: Density.(widthPx: Int) -> Int): Modifier = this then MinHeightElement(minHeight)

private data class MinHeightElement(val minHeight: Density.(Int) -> Int) : ModifierNodeElement<MinHeightNode>() {
    override fun create() = MinHeightNode(minHeight)
    override fun update(node: MinHeightNode) {
        node.minHeight = minHeight
    }
}

private class MinHeightNode(var minHeight: Density.(Int) -> Int) :
    Modifier.Node(), LayoutModifierNode, CompositionLocalConsumerModifierNode {
    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        val missing = currentValueOf(LocalMissingHeight)
        if (missing != null && constraints.hasBoundedWidth) {
            // Adds this element's shortfall to the extra height it was measured with; settles in a few frames.
            val next = (missing.applied + minHeight(constraints.maxWidth) - placeable.height).coerceAtLeast(0)
            if (abs(next - missing.requested) > 1) missing.requested = next
        }
        return layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
}

/** As wide as allowed and as tall as [ratio] (width / height) gives, shrunk to fit the height limit. */
fun Modifier.fitAspectRatio(ratio: State<Float>): Modifier = layout { measurable, constraints ->
    var width = constraints.maxWidth.toFloat()
    var height = width / ratio.value
    if (height > constraints.maxHeight) {
        height = constraints.maxHeight.toFloat()
        width = height * ratio.value
    }
    val placeable = measurable.measure(Constraints.fixed(width.roundToInt(), height.roundToInt()))
    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}

/** What the children of ColumnsOrStack can ask of the layout in either arrangement. */
interface ColumnsOrStackScope {
    /** Share of the width when side by side; no effect when stacked. */
    fun Modifier.weight(weight: Float): Modifier

    /** Fixed height when stacked; no effect when side by side. */
    fun Modifier.stackedHeight(height: Dp): Modifier
}

/** Children side by side, [spacing] apart; stacked in a column when narrower than [collapseBelow]. */
@Composable
fun ColumnsOrStack(
    collapseBelow: Dp,
    modifier: Modifier = Modifier,
    spacing: Dp,
    content: @Composable ColumnsOrStackScope.() -> Unit,
) {
    FoundationBoxWithConstraints(modifier) {
        if (maxWidth < collapseBelow) {
            Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
                object : ColumnsOrStackScope {
                    override fun Modifier.weight(weight: Float) = this
                    override fun Modifier.stackedHeight(height: Dp) = height(height)
                }.content()
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                val row: RowScope = this
                object : ColumnsOrStackScope {
                    override fun Modifier.weight(weight: Float) = with(row) { weight(weight) }
                    override fun Modifier.stackedHeight(height: Dp) = this
                }.content()
            }
        }
    }
}

val defaultScrollbarPadding = PaddingValues(horizontal = 2.dp, vertical = 8.dp)

@Composable
fun PhaseVerticalScrollbar(scrollState: ScrollState, modifier: Modifier = Modifier) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = modifier.applyHandCursor(),
        style = LocalScrollbarStyle.current.copy(
            thickness = 6.dp,
            unhoverColor = Color(0xFF878787).copy(alpha = 0.6f),
            hoverColor = Color(0xFF878787).copy(alpha = 0.8f),
        ),
    )
}

@Composable
fun UpdateBanner(text: String, onClick: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().padding(bottom = 16.dp).clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)).clickable(onClick = onClick).applyHandCursor()
            .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f))
        IconButton(onDismiss) { Icon(Icons.Default.Close, contentDescription = "Dismiss") }
    }
}
