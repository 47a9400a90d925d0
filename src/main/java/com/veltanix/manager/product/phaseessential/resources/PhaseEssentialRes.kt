/*
 * Groups this module's resource accessors: the drawable and string objects are receivers for
 * extension properties, and readBytes loads raw files from the same package folder.
 */
package com.veltanix.manager.product.phaseessential.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
object PhaseEssentialRes {
    public object drawable
    public object string
    @OptIn(ExperimentalResourceApi::class)
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/com.veltanix.manager.product.phaseessential.resources/$path")
}
