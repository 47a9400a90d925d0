/*
 * Small UI helpers: the hand cursor, a two-colour backdrop, images loaded from the classpath,
 * opening links in the system browser and checking version texts.
 */
package com.veltanix.manager.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import java.awt.Desktop
import java.net.URI
import org.jetbrains.compose.resources.decodeToImageBitmap

fun Modifier.applyHandCursor(): Modifier = pointerHoverIcon(PointerIcon.Hand)

/**
 * Draws [left] glowing from the left edge and [right] from the right edge behind the content,
 * each a radial gradient at [alpha] that fades out toward the middle.
 */
fun Modifier.circularDualGradient(left: Color, right: Color, alpha: Float): Modifier = drawBehind {
    val radius = maxOf(size.width * 0.6f, 1f)
    drawRect(Brush.radialGradient(listOf(left.copy(alpha = alpha), Color.Transparent), Offset(0f, size.height / 2), radius))
    drawRect(Brush.radialGradient(listOf(right.copy(alpha = alpha), Color.Transparent), Offset(size.width, size.height / 2), radius))
}

/** A bitmap painter for an image file on the classpath, such as a PhaseIcon path; read once per path. */
@Composable
fun painterFromResourcePath(path: String): Painter = remember(path) {
    val bytes = Thread.currentThread().contextClassLoader.getResourceAsStream(path)?.use { it.readBytes() }
        ?: error("Missing resource $path")
    BitmapPainter(bytes.decodeToImageBitmap())
}

/** Opens [url] in the default browser; falls back to xdg-open where AWT cannot browse. */
fun openLinkInBrowser(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI(url))
    } else {
        ProcessBuilder("xdg-open", url).start()
    }
}

/** True for dotted numeric versions such as "1.4" or "2.10.3". */
fun isValidVersionNumber(version: String?): Boolean = version != null && Regex("""\d+(\.\d+)+""").matches(version)
