@file:JvmName("EssentialFirmwareVersionKt")

package com.veltanix.manager.features.essential_update

/**
 * Whether [current] needs to be replaced by [target].
 *
 * - A device on a **beta** is always offered firmware, even when the target shares the same
 *   major.minor.
 * - A **stable** device is offered firmware only when it is strictly older.
 * - A device in the bootloader always gets a flash.
 *
 * A null [current] is treated as up to date.
 */
internal fun needsEssentialUpdate(
    current: EssentialFirmwareVersion?,
    target: EssentialFirmwareVersion,
    isInBootloader: Boolean,
): Boolean = isInBootloader || (current != null && (current.isBeta || target > current))
