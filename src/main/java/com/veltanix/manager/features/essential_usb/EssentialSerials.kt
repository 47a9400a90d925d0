/*
 * Checks serial numbers read from an Essential receiver or remote: a usable serial is printable
 * text, a valid MWM serial is the maker's form of upper-case letters and digits (a bootloader's USB
 * alias such as 00f1-01f1-1-2-1 is usable but not valid).
 */
package com.veltanix.manager.features.essential_usb

/** The trimmed [serial] when it is non-blank printable ASCII, else null. */
fun asUsableEssentialSerial(serial: String?): String? =
    serial?.trim()?.takeIf { s -> s.isNotEmpty() && s.all { it in '!'..'~' } }

/** The usable [serial] when it is an MWM serial (upper-case letters and digits), else null. */
fun asValidEssentialMwmSerial(serial: String?): String? =
    asUsableEssentialSerial(serial)?.takeIf { s -> s.all { it in 'A'..'Z' || it in '0'..'9' } }
