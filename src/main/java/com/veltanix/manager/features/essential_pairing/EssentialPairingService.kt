/*
 * Contract for renewing remote pairing, with an observable flag while a renewal runs.
 */
package com.veltanix.manager.features.essential_pairing

import kotlinx.coroutines.flow.StateFlow

interface EssentialPairingService {
    val isRenewing: StateFlow<Boolean>

    suspend fun renewPairing(fromTray: Boolean): EssentialPairingOutcome
}
