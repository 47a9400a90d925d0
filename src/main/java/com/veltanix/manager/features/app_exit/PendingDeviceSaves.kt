/*
 * Device saves that must run before the app exits (e.g. LED colours not yet written). A screen
 * registers its save and removes it with the returned function; the app's exit runs them all.
 */
package com.veltanix.manager.features.app_exit

import com.veltanix.logger.Logger
import kotlinx.coroutines.CancellationException

class PendingDeviceSaves {
    private val saves = LinkedHashMap<Any, suspend () -> Unit>()

    /** Adds [save]; the returned function removes it again. */
    fun register(save: suspend () -> Unit): () -> Unit {
        val token = Any()
        synchronized(saves) { saves[token] = save }
        return { synchronized(saves) { saves.remove(token) } }
    }

    /** Runs every registered save in order, logging the ones that fail. */
    suspend fun awaitSaves() {
        val pending = synchronized(saves) { saves.values.toList() }
        for (save in pending) {
            try {
                save()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.error("A pending device save failed before exit", e)
            }
        }
    }
}
