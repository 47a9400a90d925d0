package com.veltanix.manager.features.essential_remote_health

import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.EssentialRemoteStates
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** How long one poll turn may take. */
internal val POLL_TURN_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)

/** Pause between advanced-zone reads. */
internal val ZONE_READ_GAP = 30.toDuration(DurationUnit.MILLISECONDS)

/** The left and right remotes, skipping empty slots. */
internal fun EssentialRemoteStates.both() = listOfNotNull(left, right)
