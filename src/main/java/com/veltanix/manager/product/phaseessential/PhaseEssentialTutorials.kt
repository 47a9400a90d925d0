/*
 * Gives a two-step PhaseEssential tutorial catalog where the DjSoftware tab never changes the
 * result. Steps are numbered from 1, and other step numbers give null or an empty list.
 * subtitleFile maps a step to a file stem and reads the bundled SRT resource named by that stem
 * and a language code.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.phase_onboarding.ProductTutorials
import com.veltanix.manager.features.phase_onboarding.redux.DjSoftware
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import org.jetbrains.compose.resources.MissingResourceException

/**
 * Essential tutorial video and subtitle catalog.
 */
object PhaseEssentialTutorials : ProductTutorials {
    override val family: ProductFamily
        get() = PhaseEssential
    override val stepCount: Int
        get() = 2
    override val hasDjSoftwareTabs: Boolean
        get() = false

    /**
     * Ignores tab; any step other than 1 or 2 yields null.
     */
    override fun videoUrl(step: Int, tab: DjSoftware): String? = when (step) {
        1 -> "https://cdn.shopify.com/videos/c/o/v/865a9b38f96343d48cee3fb849204870.mp4"
        2 -> "https://cdn.shopify.com/videos/c/o/v/1293fde2d063499ca30a2ba81aca532e.mp4"
        else -> null
    }

    override fun subtitleLanguages(step: Int, tab: DjSoftware): List<String> = when (step) {
        1, 2 -> SUBTITLE_LANGUAGES
        else -> emptyList()
    }

    /**
     * For example, step 2 with "fr" reads files/subtitles/calibration_fr.srt; an unknown step
     * returns null before any read, and a missing resource gives null instead of an exception.
     */
    override suspend fun subtitleFile(step: Int, tab: DjSoftware, language: String): ByteArray? {
        val stem = when (step) {
            1 -> "pairing"
            2 -> "calibration"
            else -> return null
        }
        return try {
            PhaseEssentialRes.readBytes("files/subtitles/${stem}_$language.srt")
        } catch (e: MissingResourceException) {
            null
        }
    }

    /**
     * Language codes used as the file-name suffix in subtitleFile; both steps offer the same list.
     */
    private val SUBTITLE_LANGUAGES: List<String> = listOf(
        "en",
        "fr",
        "de",
        "es",
        "it",
        "pt",
        "pl",
        "ja",
        "ko",
        "zh",
    )
}
