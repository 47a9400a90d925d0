/*
 * Watching for devices stuck in a bootloader. A family's RecoveryMonitor reports whether its
 * device is stuck; stuckFamily gathers the reports of all monitors so the app can open the stuck
 * family's recovery route. StuckDeviceMonitor is the base the family monitors build on.
 */
package com.veltanix.manager.features.device_recovery

import com.veltanix.logger.Logger
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

interface RecoveryMonitor {
    val family: ProductFamily

    /** True while this family's device stays stuck after an attempt to get it out. */
    val isStuck: StateFlow<Boolean>
}

/** The family of the first monitor that reports a stuck device, or null while none does. */
fun stuckFamily(monitors: List<RecoveryMonitor>, scope: CoroutineScope): StateFlow<ProductFamily?> =
    if (monitors.isEmpty()) {
        MutableStateFlow(null)
    } else {
        combine(monitors.map { m -> m.isStuck.map { if (it) m.family else null } }) { families ->
            families.firstOrNull { it != null }
        }.stateIn(scope, SharingStarted.Eagerly, null)
    }

abstract class StuckDeviceMonitor(
    protected val phaseSelectionService: PhaseSelectionService,
) : RecoveryMonitor {
    private val stuck = MutableStateFlow(false)
    override val isStuck: StateFlow<Boolean> = stuck.asStateFlow()

    /** Raises ([stuck] true) or clears the caution for this family. */
    protected fun report(stuck: Boolean) {
        this.stuck.value = stuck
    }

    /**
     * Pairs each value with whether its episode was already handled. An episode is a run of
     * non-null values with the same [key]: its first value comes with false, the rest with true.
     * A null value ends the episode and comes as (null, false).
     */
    protected fun <T : Any> Flow<T?>.stuckEpisodes(key: (T) -> String?): Flow<Pair<T?, Boolean>> = flow {
        var inEpisode = false
        var episodeKey: String? = null
        collect { device ->
            if (device == null) {
                inEpisode = false
                emit(null to false)
            } else {
                val k = key(device)
                val handled = inEpisode && k == episodeKey
                inEpisode = true
                episodeKey = k
                emit(device to handled)
            }
        }
    }

    /** Runs the exit [block] for [what]; a false answer or a failure is logged and gives false. */
    protected suspend fun exitOrWarn(what: String, block: suspend () -> Boolean): Boolean {
        val exited = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.warn("Could not exit $what: ${e.message}")
            return false
        }
        if (!exited) Logger.warn("Could not exit $what")
        return exited
    }
}
