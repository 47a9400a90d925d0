/*
 * Holds the outcome of a force-update approval: whether it is possible, the target version and the
 * info lines.
 */
package com.veltanix.manager.features.essential_update

/** The result of a force-update approval. */
data class EssentialForceUpdateResultApproval(
    val forceUpdatePossible: Boolean,
    val targetUpdateVersion: String?,
    val forceUpdateInfos: List<String>,
) {
    companion object {
        /**
         * The default outcome: not possible, no version, no info.
         */
        val NONE = EssentialForceUpdateResultApproval(forceUpdatePossible = false, targetUpdateVersion = null, forceUpdateInfos = emptyList())
    }
}
