/*
 * Models the two device operations, restart and factory reset, each aimed at one target.
 */
package com.veltanix.manager.features.essential_settings

sealed interface EssentialDeviceOperation {
    data class Restart(val target: EssentialDeviceTarget) : EssentialDeviceOperation
    data class FactoryReset(private val target: EssentialDeviceTarget) : EssentialDeviceOperation
}
