/*
 * Device names: each family reads and writes its devices' names through its DeviceNameAccess
 * (bound in Koin under the family's name); PhaseDeviceNameService resolves the name to show and
 * renames a device through it.
 */
package com.veltanix.manager.features.phase_device_name

import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import org.koin.core.Koin
import org.koin.core.qualifier.named

interface DeviceNameAccess {
    val family: ProductFamily

    /** The name stored on the device, or null when it has none or cannot be read. */
    suspend fun read(entry: PhaseSelectionService.Entry): String?

    suspend fun write(entry: PhaseSelectionService.Entry, name: String): Result<Unit>
}

class PhaseDeviceNameService(
    private val koin: Koin,
    private val phaseSelectionService: PhaseSelectionService,
) {
    private fun accessOf(family: ProductFamily): DeviceNameAccess? =
        koin.getOrNull<DeviceNameAccess>(named(family.name))

    /**
     * The name read from the device [serialNumber] while it is available, else [advertisedName],
     * else the family's display name.
     */
    suspend fun resolveProductName(serialNumber: String, family: ProductFamily, advertisedName: String?): String {
        val entry = phaseSelectionService.availableEntries.value.firstOrNull { it.serialNumber == serialNumber }
        val stored = entry?.let { accessOf(family)?.read(it) }?.takeIf { it.isNotBlank() }
        return stored ?: advertisedName?.takeIf { it.isNotBlank() } ?: family.displayName
    }

    /** Writes [name] to the device of [entry] through its family's access. */
    suspend fun rename(entry: PhaseSelectionService.Entry, name: String): Result<Unit> {
        val access = accessOf(entry.productType)
            ?: return Result.failure(IllegalStateException("No name access for ${entry.productType}"))
        return access.write(entry, name)
    }
}
