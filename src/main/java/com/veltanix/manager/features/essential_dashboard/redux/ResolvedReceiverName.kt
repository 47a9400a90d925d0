/*
 * Holds a receiver serial number together with its resolved name.
 */
package com.veltanix.manager.features.essential_dashboard.redux

data class ResolvedReceiverName(
    val serialNumber: String,
    val name: String,
)
