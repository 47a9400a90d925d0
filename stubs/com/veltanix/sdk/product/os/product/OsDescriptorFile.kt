/*
 * Replacement for the maker's OS descriptor file reader (not rebuilt): a .phbin file is a text
 * header followed by the firmware binary:
 *   PHBIN 1\n  product-id=01f1\n  version=6.5.0[-beta]\n  notes=<text, "\n" escaped as \\n>\n  \n  <binary>
 * (product-id may list several ids separated by commas). The constructor throws on a bad file.
 */
package com.veltanix.sdk.product.os.product

import com.veltanix.sdk.product.common.Version
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path

class OsDescriptorFile(val filePath: Path) {
    val version: Version
    val osVersionDescriptor: OsVersionDescriptor
    val binaryFile: BinaryFile

    init {
        val bytes = Files.readAllBytes(filePath)
        val end = (0 until bytes.size - 1).firstOrNull { bytes[it] == NL && bytes[it + 1] == NL }
            ?: throw IllegalArgumentException("Not an OS descriptor file: ${filePath.fileName}")
        val lines = bytes.copyOfRange(0, end).decodeToString().lines()
        require(lines.first() == "PHBIN 1") { "Not an OS descriptor file: ${filePath.fileName}" }
        val fields = lines.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
        version = Version.parse(fields["version"] ?: throw IllegalArgumentException("No version in ${filePath.fileName}"))
        osVersionDescriptor = OsVersionDescriptor(
            productIds = fields["product-id"].orEmpty().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() },
            notes = fields["notes"].orEmpty().replace("\\n", "\n"),
        )
        binaryFile = BinaryFile(bytes.copyOfRange(end + 2, bytes.size))
    }

    private companion object {
        const val NL = '\n'.code.toByte()
    }
}

/** Product ids (lower-case hex, e.g. "01f1") and release notes of a descriptor. */
class OsVersionDescriptor(val productIds: List<String>, val notes: String)

class BinaryFile internal constructor(private val data: ByteArray) {
    /** The binary in chunks of at most [chunkSize] bytes. */
    fun getChunkIterator(chunkSize: Int): Iterator<BinaryChunk> =
        (data.indices step chunkSize.coerceAtLeast(1)).asSequence()
            .map { BinaryChunk(ByteBuffer.wrap(data, it, minOf(chunkSize, data.size - it)).slice()) }
            .iterator()
}

class BinaryChunk(val data: ByteBuffer)
