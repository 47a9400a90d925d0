/*
 * Holds the time limits for the recovery flow's mount-window waits and status queries, plus a
 * helper that turns an exception into a log string taken from the innermost cause in its chain.
 */
package com.veltanix.manager.features.essential_recovery.redux

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * The mount-window deadline for the recovery path's own USB handling.
 */
internal val recoveryPhaseMountTimeout = 5.seconds

/**
 * The longer mount window of the recovery path.
 */
internal val recoveryRebootMountTimeout = 10.seconds

/**
 * How often one mount-window wait polls to see whether the receiver is back yet.
 */
internal val recoveryPhaseMountPollInterval = 250.milliseconds

/**
 * The cap on any one status query in the recovery flow.
 */
internal val recoveryStatusTimeout = 5.seconds

/**
 * Describes [this] by the deepest cause in its cause chain.
 */
internal fun Throwable.toLogMessage(): String {
    // Follows cause links until one is null, so a wrapper around an IOException logs the
    // IOException, and an exception with no cause logs itself.
    val leaf = generateSequence<Throwable>(this) { it.cause }.lastOrNull()
        ?: return this.toString()
    return leaf.toString()
}
