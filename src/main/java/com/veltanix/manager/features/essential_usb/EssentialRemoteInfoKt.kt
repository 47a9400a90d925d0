/*
 * Turns a nullable remote info descriptor into a serial number, checking it with
 * asUsableEssentialSerial in the bootloader and asValidEssentialMwmSerial otherwise; isMisread
 * flags a serial that passes the first check but not serialNumber.
 */
@file:JvmName("EssentialRemoteInfoKt")

package com.veltanix.manager.features.essential_usb

import com.veltanix.sdk.product.essential.parsers.PhaseVersion
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor

fun RemoteInfoDescriptor?.serialNumber(): String? = when {
    this == null -> null
    isInBootloader() -> asUsableEssentialSerial(mwmSerial)
    else -> asValidEssentialMwmSerial(mwmSerial)
}

fun RemoteInfoDescriptor?.isMisread(): Boolean =
    asUsableEssentialSerial(this?.mwmSerial) != null && serialNumber() == null

// An app kind of 1 marks a chip running its bootloader.
fun RemoteInfoDescriptor?.isInBootloader(): Boolean =
    this?.nrfAppKind == 1 || this?.samAppKind == 1

/**
 * A version of 0.0 counts as unknown and yields null.
 */
fun PhaseVersion?.knownDescription(): String? =
    if (this == null || (major == 0 && minor == 0)) null else description()
