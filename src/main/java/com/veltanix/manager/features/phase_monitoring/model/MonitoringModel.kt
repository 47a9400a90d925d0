/*
 * The monitoring catalog's data: a family of sources, a source with the fields it publishes, and
 * each field's kind.
 */
package com.veltanix.manager.features.phase_monitoring.model

import androidx.compose.ui.graphics.Color
import kotlinx.collections.immutable.ImmutableList

/** How a field's values read: a level, a count that only grows, a time span or a 0/1 flag. */
enum class FieldKind { Gauge, Counter, Duration, Flag }

/** A group of sources, shown under [title] with its [tag] in [color]. */
data class MonitoringFamily(
    val id: String,
    val title: String,
    val shortTitle: String,
    val tag: String,
    val color: Color,
)

/** One published series: [id] is the key values are published under. */
data class MonitoringField(
    val id: String,
    val label: String,
    val unit: String,
    val kind: FieldKind,
    val group: String,
)

/**
 * A source that can be run: [samplingNote] says how it samples. For a HID source,
 * [supportsInterfaceFilter] and [endpointCount] describe its USB interface.
 */
data class MonitoringSourceInfo(
    val id: String,
    val title: String,
    val family: MonitoringFamily,
    val samplingNote: String,
    val fields: ImmutableList<MonitoringField>,
    val supportsInterfaceFilter: Boolean = false,
    val endpointCount: Int = 0,
)
