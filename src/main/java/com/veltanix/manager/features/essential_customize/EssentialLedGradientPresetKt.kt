/*
 * Builds fixed LED color tables: nine solid colors and four-stop gradient presets parsed from hex
 * strings. toEssentialLedPreviewColors finds the first preset whose colors pass matches against a
 * given list and returns that preset's previewColors. Any list that matches no preset is returned
 * unchanged.
 */
@file:JvmName("EssentialLedGradientPresetKt")

package com.veltanix.manager.features.essential_customize

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

/**
 * Each literal carries alpha FF, so every entry is opaque.
 */
val EssentialSolidColorPresets: List<Color> = listOf(
    Color(0xFFFF0000),
    Color(0xFFFC5B08),
    Color(0xFFE9FF05),
    Color(0xFF50FF03),
    Color(0xFF06FF06),
    Color(0xFF009BEE),
    Color(0xFF0212FB),
    Color(0xFF6E04FB),
    Color(0xFFFD21EA),
)

/**
 * This list has one color, so toEssentialLedPreviewColors would match it to no four-stop preset
 * and return it unchanged.
 */
val EssentialUnknownRemoteLedColors: List<Color> = listOf(Color(0xFF009BEE))

/**
 * Every preset has four stops, and previewColors is set only where the preview differs. Order
 * matters, because lookup takes the first match, so a later preset with the same colors could
 * never supply its preview.
 */
val EssentialGradientPresets: List<EssentialLedGradientPreset> = listOf(
    EssentialLedGradientPreset(
        colors = listOf("FF0000", "FB5B07", "E9FF05", "8DFF02").colors(),
        previewColors = listOf("FF0000", "FB5B07", "E9FF05", "E9FF05").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("2BFF00", "06FF06", "005708", "004300").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("00FCC7", "01E0FF", "0111FA", "0111FA").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("0012FF", "009BEE", "00F978", "00FF01").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("EFFF01", "FB5B07", "FB5B07", "FF02F3").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("FC21EA", "FC21EA", "FF0000", "FF0000").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("009BEE", "0111FA", "FF00C0", "FF0000").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("FF0000", "FB5B07", "4FFF03", "06FF06").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("009BEE", "06FF06", "E9FF05", "FB5B07").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("06FF06", "EFFF01", "FF07F6", "FF0000").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("0111FA", "4CFF6F", "4CFF6F", "FF0000").colors(),
        previewColors = listOf("0111FA", "00B4FF", "FBFFFE", "FF0000").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("00FF01", "6DFF8C", "4CFF6F", "FF0000").colors(),
        previewColors = listOf("06FF06", "00FF01", "EFFFF2", "FF0000").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("FF0000", "06FF06", "0111FA", "FF00E5").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("FF9600", "FF9600", "FF0702", "FF0702").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("FF1607", "FF1607", "001CED", "001CED").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("FF43CE", "FF43CE", "FE6600", "FE6600").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("1BFF00", "1BFF00", "00E0FF", "00E0FF").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("AAFE02", "FFEC09", "FF371D", "FF5B44").colors(),
        previewColors = listOf("F9FE02", "FFC909", "FF5B44", "FF5B44").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("06FF05", "0F25FF", "0F25FF", "FF0909").colors(),
        previewColors = listOf("06FF05", "06FF05", "0F25FF", "FF0909").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("00FF22", "3BFF0C", "3BFF0C", "FE6D00").colors(),
        previewColors = listOf("11F2B0", "EFF130", "EFF130", "FE6D00").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("FF42EB", "FF42EB", "01E8FF", "01E8FF").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("F9063A", "FF1801", "FF1801", "F9063A").colors(),
        previewColors = listOf("FF0B8F", "FF0505", "FF0505", "FF0B8F").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("00EB6A", "19EA10", "78EA01", "B5EA01").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("FF007C", "93D4EA", "01E3DF", "0025FF").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("E400EA", "E80043", "CDAC1D", "00DBEA").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("01D8EA", "459DE9", "C339E2", "EA0198").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("0FFF00", "02FF52", "00DFE0", "0025FF").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("911EF6", "4257F6", "1D8BF5", "0081F6").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("00DAEA", "78E4EA", "E9E546", "E5EA38").colors(),
    ),
    EssentialLedGradientPreset(
        colors = listOf("00FF38", "85FE07", "CDED0A", "FF8536").colors(),
    ),
)

fun List<Color>.toEssentialLedPreviewColors(): List<Color> {
    // A list equal to the first preset's colors returns its previewColors, where the fourth stop
    // repeats the third. A list equal to the second preset returns equal colors, because its
    // previewColors defaults to colors. A shorter or unmatched list comes back as the same
    // instance.
    return EssentialGradientPresets.firstOrNull { this.matches(it.colors) }?.previewColors
        ?: this
}

private fun List<String>.colors(): List<Color> {
    // The FF prefix adds full alpha, so "FF0000" becomes 0xFFFF0000. That value exceeds Int, so it
    // is parsed as a Long for Color(Long). Invalid hex makes toLong throw NumberFormatException.
    return map { hex -> Color("FF$hex".toLong(16)) }
}

// Lists match when they have the same size and every pair of colors has equal 8-bit RGB channels.
private fun List<Color>.matches(other: List<Color>): Boolean {
    // The size check must come first because zip stops at the shorter list, so a prefix would
    // otherwise match. Two empty lists match, but no preset is empty.
    return size == other.size && zip(other).all { (first, second) -> first.closeTo(second) }
}

internal fun Color.closeTo(other: Color): Boolean {
    // Alpha is never compared, so colors that differ only in transparency count as equal.
    return red.to8Bit() == other.red.to8Bit() &&
        green.to8Bit() == other.green.to8Bit() &&
        blue.to8Bit() == other.blue.to8Bit()
}

private fun Float.to8Bit(): Int {
    // Scales a 0 to 1 channel by 255 and rounds ties upward, so 0.5 gives 127.5, then 128.
    return (this * 255).roundToInt()
}
