/*
 * Adapts PhaseEssentialRes to the ResourceReader interface, passing each name straight through to
 * its readBytes.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.utils.ResourceReader

val PhaseEssentialResources: ResourceReader = object : ResourceReader {
    override suspend fun readBytes(name: String): ByteArray =
        PhaseEssentialRes.readBytes(name)
}
