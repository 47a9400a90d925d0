/*
 * What a product family contributes to onboarding: its install step's texts and readiness, its
 * dashboard warm-up, the firmware installer and the tutorial videos with their subtitles.
 */
package com.veltanix.manager.features.phase_onboarding

import androidx.compose.runtime.Composable
import com.veltanix.manager.features.phase_onboarding.redux.DjSoftware
import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.flow.Flow
import org.jetbrains.compose.resources.StringResource

interface ProductOnboarding {
    val family: ProductFamily

    /** The serial number of the connected device of this family, or null. */
    val connectedSerial: Flow<String?>
    val installingDescription: StringResource?

    /** True when the install bar shows the flash progress alone, not the steps before the flash. */
    val installBarShowsFlashOnly: Boolean
    val installFailedHelpUrl: String

    suspend fun prewarmDashboard()

    @Composable
    fun DashboardGpuWarmup()

    @Composable
    fun rememberInstallReady(): Boolean
}

interface ProductTutorials {
    val family: ProductFamily
    val stepCount: Int
    val hasDjSoftwareTabs: Boolean

    fun videoUrl(step: Int, tab: DjSoftware): String?

    fun subtitleLanguages(step: Int, tab: DjSoftware): List<String>

    suspend fun subtitleFile(step: Int, tab: DjSoftware, language: String): ByteArray?
}

interface OnboardingFamilyInstaller {
    val family: ProductFamily

    /** Brings the device [serialNumber] to current firmware, reporting the flash progress. */
    suspend fun install(serialNumber: String, onProgress: (Float) -> Unit): Result<InstallOutcome>

    suspend fun isConfirmedUpToDate(serialNumber: String): Boolean

    enum class InstallOutcome { FIRMWARE_UPDATED, FIRMWARE_ALREADY_UP_TO_DATE }
}
