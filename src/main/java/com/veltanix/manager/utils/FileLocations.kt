/*
 * Where the app keeps its files. The system property app.dataDir overrides the folder, so tests
 * can point it elsewhere.
 */
package com.veltanix.manager.utils

import java.nio.file.Files
import java.nio.file.Path

object FileLocations {
    private const val APP_FOLDER = "veltanix-manager"

    /** The app's data folder, created when missing: the platform's per-user application data place. */
    fun appDataFolder(): Path {
        val home = Path.of(System.getProperty("user.home"))
        val os = System.getProperty("os.name").lowercase()
        val folder = System.getProperty("app.dataDir")?.let { Path.of(it) } ?: when {
            os.startsWith("windows") -> Path.of(System.getenv("APPDATA") ?: home.toString()).resolve(APP_FOLDER)
            os.startsWith("mac") -> home.resolve("Library/Application Support").resolve(APP_FOLDER)
            else -> (System.getenv("XDG_DATA_HOME")?.let { Path.of(it) } ?: home.resolve(".local/share")).resolve(APP_FOLDER)
        }
        return Files.createDirectories(folder)
    }
}
