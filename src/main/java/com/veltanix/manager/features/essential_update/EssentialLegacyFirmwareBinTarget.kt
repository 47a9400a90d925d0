/*
 * Names the chip that a legacy .bin firmware image targets.
 */
package com.veltanix.manager.features.essential_update

enum class EssentialLegacyFirmwareBinTarget {
    STM32,
    NRF52,
}
