/*
 * Claims a list of files as Phase Essential firmware when any file is a legacy firmware bin or the
 * list holds a phbin descriptor passing isEssentialDescriptor, and answers with an install intent
 * over the list, otherwise null.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.app_navigation.routing.ProductFileIntent
import com.veltanix.manager.features.app_navigation.routing.ProductFileMatcher
import com.veltanix.manager.features.app_navigation.routing.hasPhbinDescriptorMatching
import com.veltanix.manager.features.essential_update.isEssentialDescriptor
import com.veltanix.manager.features.essential_update.isEssentialLegacyFirmwareBin
import com.veltanix.manager.product.ProductFamily
import com.veltanix.sdk.product.os.product.OsDescriptorFile
import java.io.File

/** Recognize legacy / new-style Phase Essential firmware files. */
object PhaseEssentialFirmwareFiles : ProductFileMatcher {
    override val family: ProductFamily get() = PhaseEssential
    override val precedence: Int get() = 1

    /**
     * One match is enough; the legacy check runs first, so the descriptor scan is skipped when it
     * matches.
     */
    override fun claim(files: List<File>): ProductFileIntent? =
        if (files.any { it.isEssentialLegacyFirmwareBin() } ||
            files.hasPhbinDescriptorMatching(OsDescriptorFile::isEssentialDescriptor)
        ) {
            // Files that matched neither check stay in the list.
            PhaseEssentialFirmwareInstall(files)
        } else {
            null
        }
}
