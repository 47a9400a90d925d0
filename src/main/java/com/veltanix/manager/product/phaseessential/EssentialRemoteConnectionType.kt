/*
 * Turns remote presence flags into an analytics connection type, or null when none applies.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.analytics.ConnectionType

/**
 * Maps the Essential driver's remote presence flags to app analytics connection type.
 */
internal fun essentialRemoteConnectionType(
    isDocked: Boolean,
    isDetectedByReceiver: Boolean,
    isMissingRemoteGrace: Boolean,
): ConnectionType? = when {
    // Grace takes precedence over everything else, so a docked remote that is in grace still
    // yields null.
    isMissingRemoteGrace -> null
    isDocked -> ConnectionType.DOCKED
    isDetectedByReceiver -> ConnectionType.RADIO
    else -> null
}
