package com.veltanix.manager.features.essential_update

/** Finds the latest ByPass Essential release and loads its files. */
interface EssentialFirmwareCatalog {
    /**
     * The newest Essential release, using whichever of phbin descriptors or legacy binaries that
     * release ships. Null when none exists.
     */
    suspend fun latestRelease(): EssentialFirmwareRelease?

    /**
     * Loads the files backing [release], restricted to the targets selected by [includeStm] and
     * [includeNrf].
     */
    suspend fun loadBundle(
        release: EssentialFirmwareRelease,
        includeStm: Boolean,
        includeNrf: Boolean,
    ): EssentialFirmwareBundle
}
