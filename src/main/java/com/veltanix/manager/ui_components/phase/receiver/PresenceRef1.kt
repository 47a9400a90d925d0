/*
 * Defers reading a VanishingRemote's presence; the cast runs on every invoke.
 */
package com.veltanix.manager.ui_components.phase.receiver

private class PresenceRef1(private val receiver: Any) : Function0<Float> {
    override fun invoke(): Float = (receiver as VanishingRemote).presence()
}
