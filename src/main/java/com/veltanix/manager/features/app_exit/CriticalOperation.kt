/*
 * Device operations that must not be cut short by closing or restarting the app.
 */
package com.veltanix.manager.features.app_exit

enum class CriticalOperation {
    DeviceWrite,
    FirmwareUpdate,
}
