package com.veltanix.manager.features.essential_update

/** Which of the device's two MCUs a binary is for. */
internal enum class EssentialFirmwareTarget { STM, NRF }
