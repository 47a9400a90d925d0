/*
 * Marks which phases carry a firmware update and get a progress slice; preparing, restarting and
 * finalizing do not.
 */
package com.veltanix.manager.features.essential_update.redux

internal fun EssentialUpdatePhase.isUpdatePhase(): Boolean = when (this) {
    EssentialUpdatePhase.ReceiverStm,
    EssentialUpdatePhase.ReceiverNrf,
    EssentialUpdatePhase.RemoteA,
    EssentialUpdatePhase.RemoteB,
    -> true

    EssentialUpdatePhase.Preparing,
    EssentialUpdatePhase.ReceiverRestarting,
    EssentialUpdatePhase.Finalizing,
    -> false
}
