/*
 * Reads a bundled resource file by name; each resource module supplies its own reader.
 */
package com.veltanix.manager.utils

interface ResourceReader {
    suspend fun readBytes(name: String): ByteArray
}
