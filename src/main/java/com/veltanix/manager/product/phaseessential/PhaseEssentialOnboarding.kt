/*
 * Adapts Phase Essential to the shared onboarding flow as a ProductOnboarding. Only the connected
 * serial is live: it follows the receiver state from EssentialUsbService. Every other member is a
 * fixed answer: no installing description, a flash-only install bar, a fixed help address, a
 * dashboard prewarm that does nothing, and install readiness that is always true.
 */
package com.veltanix.manager.product.phaseessential

import androidx.compose.runtime.Composable
import com.veltanix.manager.features.essential_dashboard.ui.EssentialDashboardGpuWarmup
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_onboarding.ProductOnboarding
import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.jetbrains.compose.resources.StringResource

/**
 * Phase Essential onboarding adapter: installs are always ready, the install log shows a bare
 * flashing indicator, and install failures link to the firmware help article.
 *
 * [connectedSerial] is the serial number of the receiver reported by [EssentialUsbService], or
 * null when none is connected or it is in its bootloader (recovery's case, under a USB alias).
 */
class PhaseEssentialOnboarding(
    private val essentialUsbService: EssentialUsbService,
) : ProductOnboarding {

    override val family: ProductFamily = PhaseEssential

    /**
     * Each receiver state emission is mapped on its own, and a null state gives a null serial.
     */
    override val connectedSerial: Flow<String?> =
        essentialUsbService.receiverState().map { it?.takeUnless { receiver -> receiver.isInDfu }?.serialNumber }

    /**
     * Null here means no description text is supplied for the installing step.
     */
    override val installingDescription: StringResource? = null
    override val installBarShowsFlashOnly: Boolean = true
    override val installFailedHelpUrl: String =
        "https://support.vendor.example/support/solutions/articles/firmware-update-error?utm_medium=referral&utm_source=app&utm_campaign=onboarding_screen&utm_content=firmware_fail"

    /**
     * There is nothing to preload, so this returns at once without suspending.
     */
    override suspend fun prewarmDashboard() = Unit

    @Composable
    override fun DashboardGpuWarmup() = EssentialDashboardGpuWarmup()

    // Essential needs no install-support gate.
    @Composable
    override fun rememberInstallReady(): Boolean = true
}
