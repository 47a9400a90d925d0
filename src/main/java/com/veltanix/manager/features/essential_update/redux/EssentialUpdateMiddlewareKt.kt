@file:JvmName("EssentialUpdateMiddlewareKt")

package com.veltanix.manager.features.essential_update.redux

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Delay before the progress shows a stall indicator. */
internal val PROGRESS_STALL_INDICATOR_DELAY = 2.toDuration(DurationUnit.SECONDS)

/** How long to wait for the receiver to reboot. */
internal val RECEIVER_REBOOT_WAIT = 20.toDuration(DurationUnit.SECONDS)
