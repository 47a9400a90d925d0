/*
 * Holds a string key together with a DebugLogChip and a DebugLogRead.
 */
package com.veltanix.manager.features.essential_remote_health

import com.veltanix.manager.features.essential_actions.DebugLogChip
import com.veltanix.manager.features.essential_actions.DebugLogRead

internal class ChipLog(
    val key: String,
    val chip: DebugLogChip,
    val read: DebugLogRead,
)
