/*
 * Results of a pairing renewal: success, overlap with a running renewal, no connected receiver, or
 * a carried error.
 */
package com.veltanix.manager.features.essential_pairing

sealed interface EssentialPairingOutcome {
    data object Paired : EssentialPairingOutcome
    data object AlreadyRunning : EssentialPairingOutcome
    data object MissingReceiver : EssentialPairingOutcome
    data class Failed(val error: Throwable) : EssentialPairingOutcome
}
