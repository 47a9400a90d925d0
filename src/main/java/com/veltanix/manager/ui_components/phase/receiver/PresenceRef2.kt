/*
 * Each invoke casts receiver to VanishingRemote and returns its current presence.
 */
package com.veltanix.manager.ui_components.phase.receiver

private class PresenceRef2(private val receiver: Any) : Function0<Float> {
    override fun invoke(): Float = (receiver as VanishingRemote).presence()
}
