/*
 * Maps each DVS signal choice to a stored integer, a display string, a frequency, a noisemap kind
 * and a minimum speed threshold. Saved settings are read back through fromStorageValue. A
 * frequency is matched to a preset by fromFrequency, which falls back to CUSTOM when no preset
 * lies within 0.01.
 */
package com.veltanix.manager.features.essential_settings

import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_dvs_signal_custom
import com.veltanix.manager.product.phaseessential.resources.essential_settings_dvs_signal_edjing_mix
import com.veltanix.manager.product.phaseessential.resources.essential_settings_dvs_signal_mixvibes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_dvs_signal_ms_pinky
import com.veltanix.manager.product.phaseessential.resources.essential_settings_dvs_signal_rekordbox
import com.veltanix.manager.product.phaseessential.resources.essential_settings_dvs_signal_serato
import com.veltanix.manager.product.phaseessential.resources.essential_settings_dvs_signal_traktor
import com.veltanix.manager.product.phaseessential.resources.essential_settings_dvs_signal_virtual_dj
import com.veltanix.sdk.product.essential.parsers.NoisemapKind
import org.jetbrains.compose.resources.StringResource

/**
 * storageValue identifies the entry when it is persisted, and the values 0 to 7 are unique, so a
 * lookup by value finds at most one entry; frequency is null only for CUSTOM.
 */
enum class EssentialDvsSignal(
    val storageValue: Int,
    val displayName: StringResource,
    val frequency: Float?,
    val noisemapKind: NoisemapKind,
    val minSpeedThreshold: Float
) {
    SERATO(0, PhaseEssentialRes.string.essential_settings_dvs_signal_serato, 1000f, NoisemapKind.SERATO_INTERNAL_LIMITED, 0.0035f),
    TRAKTOR(1, PhaseEssentialRes.string.essential_settings_dvs_signal_traktor, 2500f, NoisemapKind.NONE, 0.087f),
    REKORDBOX(2, PhaseEssentialRes.string.essential_settings_dvs_signal_rekordbox, 1000f, NoisemapKind.NONE, 0.0035f),
    VIRTUAL_DJ(3, PhaseEssentialRes.string.essential_settings_dvs_signal_virtual_dj, 1000f, NoisemapKind.NONE, 0.0035f),
    MS_PINKY(4, PhaseEssentialRes.string.essential_settings_dvs_signal_ms_pinky, 1250f, NoisemapKind.NONE, 0.0035f),
    EDJING(5, PhaseEssentialRes.string.essential_settings_dvs_signal_edjing_mix, 1000f, NoisemapKind.NONE, 0.0035f),
    MIXVIBES(6, PhaseEssentialRes.string.essential_settings_dvs_signal_mixvibes, 1300f, NoisemapKind.NONE, 0.0035f),
    /**
     * CUSTOM has no preset frequency, so fromFrequency never picks it by matching and returns it
     * only as the fallback.
     */
    CUSTOM(7, PhaseEssentialRes.string.essential_settings_dvs_signal_custom, null, NoisemapKind.NONE, 0.0035f);

    companion object {
        /**
         * Returns null for a null value or any number outside 0..7, leaving the choice of a
         * default to the caller.
         */
        fun fromStorageValue(value: Int?): EssentialDvsSignal? {
            return entries.firstOrNull { it.storageValue == value }
        }

        /**
         * Several presets share 1000, so for 1000.004 the first in declaration order, SERATO,
         * wins; a null frequency or 1200 both give CUSTOM.
         */
        fun fromFrequency(frequency: Float?): EssentialDvsSignal {
            return entries
                .firstOrNull { it != CUSTOM && frequency != null && it.frequency != null && frequency.isNear(it.frequency) }
                ?: CUSTOM
        }
    }
}
