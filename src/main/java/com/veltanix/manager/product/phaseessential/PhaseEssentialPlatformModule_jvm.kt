/*
 * Binds the JVM implementations for the PhaseEssential family as Koin singletons: a monitoring
 * runner and a debug-log counter store persisted as a JSON file in the app data folder.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.essential_monitoring.EssentialMonitoringRunner
import com.veltanix.manager.features.essential_remote_health.DebugLogCounterFile
import com.veltanix.manager.features.essential_remote_health.DebugLogCounterFileJvm
import com.veltanix.manager.features.phase_monitoring.engine.MonitoringSourceRunner
import com.veltanix.manager.utils.FileLocations
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

val phaseEssentialPlatformModule: Module = module {
    // Qualified by the family's name, so any lookup of this runner must use the same qualifier.
    single<MonitoringSourceRunner>(named(PhaseEssential.name)) {
        EssentialMonitoringRunner(
            PhaseEssential,
        )
    }
    single<DebugLogCounterFile> {
        DebugLogCounterFileJvm(FileLocations.appDataFolder().resolve("essential-debug-log-counters.json"))
    }
}
