/*
 * Outcomes essentialOnboardingStep picks for an Essential receiver during onboarding.
 */
package com.veltanix.manager.features.phase_onboarding

internal enum class EssentialOnboardingStep {
    FLASH,
    NOTHING_TO_FLASH,
    VERSION_UNKNOWN
}
