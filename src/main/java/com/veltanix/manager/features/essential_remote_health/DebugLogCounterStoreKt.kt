/*
 * Converts counters to and from the file's JSON shape, a map from key to a two-number list. It
 * also builds store keys from a device serial and a chip suffix. Both remote chips share the
 * "remote" suffix, so they share one key per device.
 */
@file:JvmName("DebugLogCounterStoreKt")

package com.veltanix.manager.features.essential_remote_health

import com.veltanix.manager.features.essential_actions.DebugLogChip
import com.veltanix.manager.features.essential_actions.DebugLogCounters
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

internal val fileFormat: KSerializer<Map<String, List<Long>>> =
    MapSerializer(String.serializer(), ListSerializer(Long.serializer()))

/**
 * toCounters passes index 0 and index 1 back to the constructor by position, so this order must
 * match the constructor's.
 */
internal fun DebugLogCounters.toWords(): List<Long> = listOf(overallLogCount, logCountSinceLastErase)

internal fun List<Long>.toCounters(): DebugLogCounters? =
    if (size == 2) DebugLogCounters(this[0], this[1]) else null

/** The store key of one chip on one device. */
fun debugLogCounterKey(
    deviceSerial: String,
    chip: DebugLogChip,
): String = "$deviceSerial/${
    when (chip) {
        DebugLogChip.RECEIVER_STM -> "stm"
        DebugLogChip.RECEIVER_NRF -> "nrf"
        DebugLogChip.REMOTE_A_NRF, DebugLogChip.REMOTE_B_NRF -> "remote"
    }
}"
