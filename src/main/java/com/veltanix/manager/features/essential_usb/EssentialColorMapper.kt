package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color as ComposeColor

import com.veltanix.sdk.product.essential.parsers.Color

/**
 * Maps the SDK's Essential colour ([Color]) onto a Compose colour for rendering. A null colour
 * yields [ComposeColor.Transparent].
 */
fun Color?.toComposeColor(): ComposeColor =
    if (this != null) ComposeColor(r, g, b) else ComposeColor.Transparent
