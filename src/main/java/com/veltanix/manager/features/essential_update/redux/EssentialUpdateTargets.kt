/*
 * Flags which devices an essential update applies to, and provides a constant for the case where
 * none are flagged.
 */
package com.veltanix.manager.features.essential_update.redux

data class EssentialUpdateTargets(
    val receiver: Boolean,
    val leftRemote: Boolean,
    val rightRemote: Boolean,
    val hasUndockedPairedRemote: Boolean,
) {
    /**
     * hasUndockedPairedRemote is left out, so that flag alone never makes any true.
     */
    val any: Boolean
        get() = receiver || leftRemote || rightRemote

    companion object {
        val NONE = EssentialUpdateTargets(
            receiver = false,
            leftRemote = false,
            rightRemote = false,
            hasUndockedPairedRemote = false,
        )
    }
}
