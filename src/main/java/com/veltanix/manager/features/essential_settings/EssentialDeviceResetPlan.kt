/*
 * Maps device targets to numeric destination ids and decides which restart or factory reset may
 * start. canStartDeviceOperation combines reachability, receiver state and canRunAlongside against
 * the running operations. factoryResetSlots gives both positions a deck even when a remote is
 * absent.
 */
package com.veltanix.manager.features.essential_settings

import com.veltanix.manager.features.essential_usb.EssentialRemotePosition
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.sdk.product.essential.DeckId

/** Device destination ids that receive the restart command. */
internal fun EssentialDeviceTarget.restartDestinations(): List<Int> = when (this) {
    // The receiver restart goes to the same two destinations as the factory reset, but in reverse
    // order.
    EssentialDeviceTarget.Receiver -> listOf(3, 2)
    is EssentialDeviceTarget.Remote -> listOf(position.remoteDestination())
}

/** Device destination ids that receive the factory reset command. */
internal fun EssentialDeviceTarget.factoryResetDestinations(): List<Int> = when (this) {
    EssentialDeviceTarget.Receiver -> listOf(2, 3)
    is EssentialDeviceTarget.Remote -> listOf(position.remoteDestination())
}

internal fun EssentialRemotePosition.remoteDestination(): Int = when (this) {
    EssentialRemotePosition.LEFT -> 6
    EssentialRemotePosition.RIGHT -> 10
}

internal fun EssentialRemoteState.hasStatusRow(): Boolean = isDocked || isPaired || isMissingRemoteGrace

internal fun factoryResetSlots(
    leftRemote: EssentialRemoteState?,
    rightRemote: EssentialRemoteState?,
): List<EssentialFactoryResetSlot> {
    // With only a right remote on deck A, the left slot gets B; with no remotes, left is A and
    // right is B.
    val left = leftRemote?.deck
        ?: rightRemote?.deck?.otherDeck()
        ?: DeckId.A
    val right = rightRemote?.deck ?: left.otherDeck()
    return listOf(
        EssentialFactoryResetSlot(EssentialRemotePosition.LEFT, left, leftRemote),
        EssentialFactoryResetSlot(EssentialRemotePosition.RIGHT, right, rightRemote),
    )
}

private fun DeckId.otherDeck(): DeckId = when (this) {
    DeckId.A -> DeckId.B
    DeckId.B -> DeckId.A
}

internal val EssentialDeviceOperation.isRemoteRestart: Boolean
    get() = this is EssentialDeviceOperation.Restart &&
        target is EssentialDeviceTarget.Remote

internal fun EssentialDeviceOperation.canRunAlongside(
    running: Set<EssentialDeviceOperation>,
): Boolean = if (isRemoteRestart) {
    // Remote restarts may overlap each other, but not an equal restart of the same remote, since
    // data-class equality compares the target.
    running.all { it.isRemoteRestart && it != this }
} else {
    running.isEmpty()
}

/**
 * While the receiver is settling, a start is allowed only if a remote restart is already running,
 * and canRunAlongside then limits it to another remote restart.
 */
internal fun canStartDeviceOperation(
    operation: EssentialDeviceOperation,
    isReachable: Boolean,
    running: Set<EssentialDeviceOperation>,
    isReceiverSettling: Boolean,
    isReceiverBusy: Boolean,
): Boolean = isReachable &&
    !isReceiverBusy &&
    (!isReceiverSettling || running.any { it.isRemoteRestart }) &&
    operation.canRunAlongside(running)

internal fun isReceiverFree(
    isConnected: Boolean,
    running: Set<EssentialDeviceOperation>,
    isReceiverSettling: Boolean,
): Boolean = isConnected && running.isEmpty() && !isReceiverSettling

/**
 * The device type follows the remote position, not its deck, so the left remote is always
 * remote_a.
 */
internal fun EssentialDeviceTarget.analyticsDeviceType(): String = when (this) {
    EssentialDeviceTarget.Receiver -> "receiver"
    is EssentialDeviceTarget.Remote -> when (position) {
        EssentialRemotePosition.LEFT -> "remote_a"
        EssentialRemotePosition.RIGHT -> "remote_b"
    }
}
