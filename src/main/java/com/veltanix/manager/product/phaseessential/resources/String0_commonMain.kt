/*
 * Maps each Phase Essential string name to a StringResource that points at that name's one line in
 * values/strings.commonMain.cvr (`string|name|<base64 of the UTF-8 text>`) by byte offset and size.
 * Written together with that file by one script, so the two must be regenerated together.
 */
@file:OptIn(InternalResourceApi::class)

package com.veltanix.manager.product.phaseessential.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Every item points into this one file by byte range, so the file must be the exact one these
 * offsets were taken from. Any change to its bytes before a line shifts that line and every later
 * one.
 */
private const val STRINGS = "composeResources/com.veltanix.manager.product.phaseessential.resources/values/strings.commonMain.cvr"

/** One ResourceItem with no qualifiers: the byte offset and size of the key's line in STRINGS. */
private fun stringAt(key: String, offset: Long, size: Long) =
    StringResource("string:$key", key, setOf(ResourceItem(setOf(), STRINGS, offset, size)))

/**
 * The ranges chain without gaps: each offset is the previous offset plus its size plus one byte
 * between lines. This first line spans bytes 0 to 152, and with the byte after it the next line
 * starts at 154.
 */
public val PhaseEssentialRes.string.bootloader_mode_detected_subtitle: StringResource by lazy { stringAt("bootloader_mode_detected_subtitle", 0, 153) }
/**
 * Delegating an extension property to lazy keeps one delegate per property, not per receiver. The
 * StringResource is built on the first read from any PhaseEssentialRes.string and then reused, and
 * the default lazy mode synchronizes that first build.
 */
public val PhaseEssentialRes.string.bootloader_mode_detected_title: StringResource by lazy { stringAt("bootloader_mode_detected_title", 154, 74) }
/**
 * As a worked check of the chain, 154 + 74 + 1 = 229, which is where this line starts.
 */
public val PhaseEssentialRes.string.bootloader_mode_repair_failed: StringResource by lazy { stringAt("bootloader_mode_repair_failed", 229, 57) }
/**
 * If this line grew by 10 bytes to 144, the next line would start at 432, so 422 and every later
 * offset would have to move by 10 as well.
 */
public val PhaseEssentialRes.string.bootloader_mode_repair_failed_subtitle: StringResource by lazy { stringAt("bootloader_mode_repair_failed_subtitle", 287, 134) }
/**
 * 422 + 122 + 1 = 545, the start of the last bootloader_ key.
 */
public val PhaseEssentialRes.string.bootloader_mode_repairing_subtitle: StringResource by lazy { stringAt("bootloader_mode_repairing_subtitle", 422, 122) }
public val PhaseEssentialRes.string.bootloader_mode_repairing_title: StringResource by lazy { stringAt("bootloader_mode_repairing_title", 545, 71) }
/**
 * The properties are in ascending name order and their offsets rise with it. duration_hours sorts
 * after every bootloader_ key and starts at 617, right after 545 + 71 + 1.
 */
public val PhaseEssentialRes.string.duration_hours: StringResource by lazy { stringAt("duration_hours", 617, 30) }
/**
 * At 21 bytes this is the shortest range here; it ends at 648 + 21 = 669, so the next starts at
 * 670.
 */
public val PhaseEssentialRes.string.error: StringResource by lazy { stringAt("error", 648, 21) }
/**
 * This key follows error in name order because s comes after r, and it starts at 670 + 0 + 0,
 * right where error's range plus its one separating byte leaves off.
 */
public val PhaseEssentialRes.string.essential_force_update_upload_file_failed: StringResource by lazy { stringAt("essential_force_update_upload_file_failed", 670, 101) }
/**
 * The id is "string:" plus the key, and the key comes from the quoted string, not from the
 * property name. Renaming the property alone therefore keeps reading this same line.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_completed_description: StringResource by lazy { stringAt("essential_settings_calibration_completed_description", 772, 100) }
/**
 * 873 + 110 + 1 = 984, the start of calibration_completed_title.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_completed_description_single_remote: StringResource by lazy { stringAt("essential_settings_calibration_completed_description_single_remote", 873, 110) }
public val PhaseEssentialRes.string.essential_settings_calibration_completed_title: StringResource by lazy { stringAt("essential_settings_calibration_completed_title", 984, 82) }
/**
 * 1067 + 131 + 1 = 1199, the start of error_during on the next line.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_error_default_detail: StringResource by lazy { stringAt("essential_settings_calibration_error_default_detail", 1067, 131) }
public val PhaseEssentialRes.string.essential_settings_calibration_error_during: StringResource by lazy { stringAt("essential_settings_calibration_error_during", 1199, 103) }
/**
 * error_no_capture sorts before error_no_capture_detail, because a name that is a prefix of
 * another comes first.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_error_no_capture: StringResource by lazy { stringAt("essential_settings_calibration_error_no_capture", 1303, 87) }
/**
 * 1391 + 146 + 1 = 1538, the start of error_not_started.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_error_no_capture_detail: StringResource by lazy { stringAt("essential_settings_calibration_error_no_capture_detail", 1391, 146) }
public val PhaseEssentialRes.string.essential_settings_calibration_error_not_started: StringResource by lazy { stringAt("essential_settings_calibration_error_not_started", 1538, 96) }
public val PhaseEssentialRes.string.essential_settings_calibration_error_not_started_detail: StringResource by lazy { stringAt("essential_settings_calibration_error_not_started_detail", 1635, 151) }
/**
 * error_prefix sorts after error_not_started_detail since p follows n; 1787 + 83 + 1 = 1871 starts
 * error_restarted.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_error_prefix: StringResource by lazy { stringAt("essential_settings_calibration_error_prefix", 1787, 83) }
public val PhaseEssentialRes.string.essential_settings_calibration_error_restarted: StringResource by lazy { stringAt("essential_settings_calibration_error_restarted", 1871, 86) }
public val PhaseEssentialRes.string.essential_settings_calibration_error_restarted_detail: StringResource by lazy { stringAt("essential_settings_calibration_error_restarted_detail", 1958, 141) }
public val PhaseEssentialRes.string.essential_settings_calibration_error_start: StringResource by lazy { stringAt("essential_settings_calibration_error_start", 2100, 94) }
/**
 * 2195 + 149 + 1 = 2345, where error_timeout begins.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_error_start_detail: StringResource by lazy { stringAt("essential_settings_calibration_error_start_detail", 2195, 149) }
public val PhaseEssentialRes.string.essential_settings_calibration_error_timeout: StringResource by lazy { stringAt("essential_settings_calibration_error_timeout", 2345, 92) }
/**
 * 2438 + 139 + 1 = 2578 starts calibration_failed_title.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_error_timeout_detail: StringResource by lazy { stringAt("essential_settings_calibration_error_timeout_detail", 2438, 139) }
public val PhaseEssentialRes.string.essential_settings_calibration_failed_title: StringResource by lazy { stringAt("essential_settings_calibration_failed_title", 2578, 75) }
/**
 * The fix_ keys follow in name order, starting at 2654, 2779, 2907, 3045 and 3166. Each gap is the
 * previous size plus one.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_fix_pitch: StringResource by lazy { stringAt("essential_settings_calibration_fix_pitch", 2654, 124) }
public val PhaseEssentialRes.string.essential_settings_calibration_fix_spin: StringResource by lazy { stringAt("essential_settings_calibration_fix_spin", 2779, 127) }
public val PhaseEssentialRes.string.essential_settings_calibration_fix_steady: StringResource by lazy { stringAt("essential_settings_calibration_fix_steady", 2907, 137) }
public val PhaseEssentialRes.string.essential_settings_calibration_fix_switch_on: StringResource by lazy { stringAt("essential_settings_calibration_fix_switch_on", 3045, 120) }
public val PhaseEssentialRes.string.essential_settings_calibration_fix_take_out: StringResource by lazy { stringAt("essential_settings_calibration_fix_take_out", 3166, 127) }
/**
 * 3294 + 96 + 1 = 3391 starts the first reason_ key.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_partial_title: StringResource by lazy { stringAt("essential_settings_calibration_partial_title", 3294, 96) }
/**
 * The nine reason_ keys run from 3391 to the end of reason_unstable at 4086 + 86 = 4172, so
 * remote_a starts at 4173.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_reason_in_receiver: StringResource by lazy { stringAt("essential_settings_calibration_reason_in_receiver", 3391, 85) }
public val PhaseEssentialRes.string.essential_settings_calibration_reason_invalid: StringResource by lazy { stringAt("essential_settings_calibration_reason_invalid", 3477, 89) }
public val PhaseEssentialRes.string.essential_settings_calibration_reason_no_capture: StringResource by lazy { stringAt("essential_settings_calibration_reason_no_capture", 3567, 88) }
public val PhaseEssentialRes.string.essential_settings_calibration_reason_no_move: StringResource by lazy { stringAt("essential_settings_calibration_reason_no_move", 3656, 85) }
/**
 * 3742 + 87 + 1 = 3830, the start of reason_too_fast.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_reason_not_found: StringResource by lazy { stringAt("essential_settings_calibration_reason_not_found", 3742, 87) }
public val PhaseEssentialRes.string.essential_settings_calibration_reason_too_fast: StringResource by lazy { stringAt("essential_settings_calibration_reason_too_fast", 3830, 90) }
public val PhaseEssentialRes.string.essential_settings_calibration_reason_too_slow: StringResource by lazy { stringAt("essential_settings_calibration_reason_too_slow", 3921, 90) }
public val PhaseEssentialRes.string.essential_settings_calibration_reason_unknown: StringResource by lazy { stringAt("essential_settings_calibration_reason_unknown", 4012, 73) }
public val PhaseEssentialRes.string.essential_settings_calibration_reason_unstable: StringResource by lazy { stringAt("essential_settings_calibration_reason_unstable", 4086, 86) }
/**
 * remote_a and remote_b have names of equal length and the same size, 59, so their starts differ
 * by 60: 4173 and 4233.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_remote_a: StringResource by lazy { stringAt("essential_settings_calibration_remote_a", 4173, 59) }
public val PhaseEssentialRes.string.essential_settings_calibration_remote_b: StringResource by lazy { stringAt("essential_settings_calibration_remote_b", 4233, 59) }
public val PhaseEssentialRes.string.essential_settings_calibration_remote_calibrated: StringResource by lazy { stringAt("essential_settings_calibration_remote_calibrated", 4293, 76) }
/**
 * 4370 + 100 + 1 = 4471 starts remote_docked_tooltip.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_remote_correction: StringResource by lazy { stringAt("essential_settings_calibration_remote_correction", 4370, 100) }
/**
 * 4471 + 128 + 1 = 4600, the start of remote_failed.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_remote_docked_tooltip: StringResource by lazy { stringAt("essential_settings_calibration_remote_docked_tooltip", 4471, 128) }
public val PhaseEssentialRes.string.essential_settings_calibration_remote_failed: StringResource by lazy { stringAt("essential_settings_calibration_remote_failed", 4600, 88) }
public val PhaseEssentialRes.string.essential_settings_calibration_remote_not_detected_tooltip: StringResource by lazy { stringAt("essential_settings_calibration_remote_not_detected_tooltip", 4689, 134) }
public val PhaseEssentialRes.string.essential_settings_calibration_remote_previous_kept: StringResource by lazy { stringAt("essential_settings_calibration_remote_previous_kept", 4824, 107) }
/**
 * The three settling_ keys start at 4932, 5050 and 5174, each the previous start plus its size
 * plus one.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_remote_settling_advice: StringResource by lazy { stringAt("essential_settings_calibration_remote_settling_advice", 4932, 117) }
public val PhaseEssentialRes.string.essential_settings_calibration_remote_settling_keep_stopped: StringResource by lazy { stringAt("essential_settings_calibration_remote_settling_keep_stopped", 5050, 123) }
public val PhaseEssentialRes.string.essential_settings_calibration_remote_settling_tooltip: StringResource by lazy { stringAt("essential_settings_calibration_remote_settling_tooltip", 5174, 126) }
/**
 * 5301 + 113 + 1 = 5415 starts skipped_not_detected.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_remote_skipped_in_receiver: StringResource by lazy { stringAt("essential_settings_calibration_remote_skipped_in_receiver", 5301, 113) }
public val PhaseEssentialRes.string.essential_settings_calibration_remote_skipped_not_detected: StringResource by lazy { stringAt("essential_settings_calibration_remote_skipped_not_detected", 5415, 102) }
public val PhaseEssentialRes.string.essential_settings_calibration_remote_skipped_settling: StringResource by lazy { stringAt("essential_settings_calibration_remote_skipped_settling", 5518, 110) }
/**
 * 5629 + 137 + 1 = 5767, where start_button begins.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_remote_spun_while_settling: StringResource by lazy { stringAt("essential_settings_calibration_remote_spun_while_settling", 5629, 137) }
public val PhaseEssentialRes.string.essential_settings_calibration_start_button: StringResource by lazy { stringAt("essential_settings_calibration_start_button", 5767, 75) }
public val PhaseEssentialRes.string.essential_settings_calibration_start_disabled_tooltip: StringResource by lazy { stringAt("essential_settings_calibration_start_disabled_tooltip", 5843, 105) }
/**
 * At 181 bytes this is the longest range here; it ends at 5949 + 181 = 6130, and start_title
 * begins at 6131.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_start_instructions: StringResource by lazy { stringAt("essential_settings_calibration_start_instructions", 5949, 181) }
public val PhaseEssentialRes.string.essential_settings_calibration_start_title: StringResource by lazy { stringAt("essential_settings_calibration_start_title", 6131, 82) }
/**
 * The three status_ keys start at 6214, 6292 and 6363 and end at 6363 + 81 = 6444.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_status_calibrating: StringResource by lazy { stringAt("essential_settings_calibration_status_calibrating", 6214, 77) }
public val PhaseEssentialRes.string.essential_settings_calibration_status_checking: StringResource by lazy { stringAt("essential_settings_calibration_status_checking", 6292, 70) }
public val PhaseEssentialRes.string.essential_settings_calibration_status_waiting: StringResource by lazy { stringAt("essential_settings_calibration_status_waiting", 6363, 81) }
public val PhaseEssentialRes.string.essential_settings_calibration_step_before_starting: StringResource by lazy { stringAt("essential_settings_calibration_step_before_starting", 6445, 79) }
/**
 * 6525 + 65 + 1 = 6591 starts step_error.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_step_completed: StringResource by lazy { stringAt("essential_settings_calibration_step_completed", 6525, 65) }
public val PhaseEssentialRes.string.essential_settings_calibration_step_error: StringResource by lazy { stringAt("essential_settings_calibration_step_error", 6591, 57) }
public val PhaseEssentialRes.string.essential_settings_calibration_step_in_progress: StringResource by lazy { stringAt("essential_settings_calibration_step_in_progress", 6649, 71) }
public val PhaseEssentialRes.string.essential_settings_calibration_step_partially_completed: StringResource by lazy { stringAt("essential_settings_calibration_step_partially_completed", 6721, 91) }
/**
 * calibration_success ends at 6813 + 74 = 6887, so the dvs_signal_ keys begin at 6888; dvs sorts
 * after calibration since d follows c.
 */
public val PhaseEssentialRes.string.essential_settings_calibration_success: StringResource by lazy { stringAt("essential_settings_calibration_success", 6813, 74) }
public val PhaseEssentialRes.string.essential_settings_dvs_signal_custom: StringResource by lazy { stringAt("essential_settings_dvs_signal_custom", 6888, 52) }
public val PhaseEssentialRes.string.essential_settings_dvs_signal_edjing_mix: StringResource by lazy { stringAt("essential_settings_dvs_signal_edjing_mix", 6941, 64) }
public val PhaseEssentialRes.string.essential_settings_dvs_signal_mixvibes: StringResource by lazy { stringAt("essential_settings_dvs_signal_mixvibes", 7006, 58) }
public val PhaseEssentialRes.string.essential_settings_dvs_signal_ms_pinky: StringResource by lazy { stringAt("essential_settings_dvs_signal_ms_pinky", 7065, 58) }
public val PhaseEssentialRes.string.essential_settings_dvs_signal_rekordbox: StringResource by lazy { stringAt("essential_settings_dvs_signal_rekordbox", 7124, 59) }
public val PhaseEssentialRes.string.essential_settings_dvs_signal_serato: StringResource by lazy { stringAt("essential_settings_dvs_signal_serato", 7184, 52) }
public val PhaseEssentialRes.string.essential_settings_dvs_signal_traktor: StringResource by lazy { stringAt("essential_settings_dvs_signal_traktor", 7237, 57) }
/**
 * The eight dvs_signal_ keys end with this one at 7295 + 60 = 7355, so error_load starts at 7356.
 */
public val PhaseEssentialRes.string.essential_settings_dvs_signal_virtual_dj: StringResource by lazy { stringAt("essential_settings_dvs_signal_virtual_dj", 7295, 60) }
public val PhaseEssentialRes.string.essential_settings_error_load: StringResource by lazy { stringAt("essential_settings_error_load", 7356, 81) }
public val PhaseEssentialRes.string.essential_settings_error_no_receiver_found: StringResource by lazy { stringAt("essential_settings_error_no_receiver_found", 7438, 74) }
/**
 * 7513 + 83 + 1 = 7597 starts factory_reset_description.
 */
public val PhaseEssentialRes.string.essential_settings_error_update: StringResource by lazy { stringAt("essential_settings_error_update", 7513, 83) }
public val PhaseEssentialRes.string.essential_settings_factory_reset_description: StringResource by lazy { stringAt("essential_settings_factory_reset_description", 7597, 128) }
public val PhaseEssentialRes.string.essential_settings_factory_reset_title: StringResource by lazy { stringAt("essential_settings_factory_reset_title", 7726, 66) }
public val PhaseEssentialRes.string.essential_settings_reset_device_dialog_description: StringResource by lazy { stringAt("essential_settings_reset_device_dialog_description", 7793, 138) }
public val PhaseEssentialRes.string.essential_settings_reset_device_dialog_title: StringResource by lazy { stringAt("essential_settings_reset_device_dialog_title", 7932, 68) }
/**
 * 8001 + 112 + 1 = 8114, the start of progress_error_title.
 */
public val PhaseEssentialRes.string.essential_settings_reset_device_progress_description: StringResource by lazy { stringAt("essential_settings_reset_device_progress_description", 8001, 112) }
public val PhaseEssentialRes.string.essential_settings_reset_device_progress_error_title: StringResource by lazy { stringAt("essential_settings_reset_device_progress_error_title", 8114, 84) }
public val PhaseEssentialRes.string.essential_settings_reset_device_progress_title: StringResource by lazy { stringAt("essential_settings_reset_device_progress_title", 8199, 66) }
/**
 * reset_device keys come before restart_device because reset sorts before restart, e before t at
 * the fourth letter.
 */
public val PhaseEssentialRes.string.essential_settings_restart_device_error_title: StringResource by lazy { stringAt("essential_settings_restart_device_error_title", 8266, 97) }
/**
 * 8364 + 111 + 1 = 8476 starts custom_frequency_hint.
 */
public val PhaseEssentialRes.string.essential_settings_setup_custom_frequency_error: StringResource by lazy { stringAt("essential_settings_setup_custom_frequency_error", 8364, 111) }
public val PhaseEssentialRes.string.essential_settings_setup_custom_frequency_hint: StringResource by lazy { stringAt("essential_settings_setup_custom_frequency_hint", 8476, 74) }
public val PhaseEssentialRes.string.essential_settings_setup_custom_frequency_label: StringResource by lazy { stringAt("essential_settings_setup_custom_frequency_label", 8551, 83) }
public val PhaseEssentialRes.string.essential_settings_setup_dvs_description: StringResource by lazy { stringAt("essential_settings_setup_dvs_description", 8635, 112) }
/**
 * 8748 + 58 + 1 = 8807, the start of remote_shutdown_description.
 */
public val PhaseEssentialRes.string.essential_settings_setup_dvs_title: StringResource by lazy { stringAt("essential_settings_setup_dvs_title", 8748, 58) }
public val PhaseEssentialRes.string.essential_settings_setup_remote_shutdown_description: StringResource by lazy { stringAt("essential_settings_setup_remote_shutdown_description", 8807, 128) }
/**
 * 8936 + 82 + 1 = 9019 starts remote_speed_description.
 */
public val PhaseEssentialRes.string.essential_settings_setup_remote_shutdown_title: StringResource by lazy { stringAt("essential_settings_setup_remote_shutdown_title", 8936, 82) }
public val PhaseEssentialRes.string.essential_settings_setup_remote_speed_description: StringResource by lazy { stringAt("essential_settings_setup_remote_speed_description", 9019, 105) }
public val PhaseEssentialRes.string.essential_settings_setup_remote_speed_title: StringResource by lazy { stringAt("essential_settings_setup_remote_speed_title", 9125, 71) }
/**
 * The three speed_ keys have names of one length and one size, 43, so they start 44 bytes apart:
 * 9197, 9241 and 9285.
 */
public val PhaseEssentialRes.string.essential_settings_speed_33: StringResource by lazy { stringAt("essential_settings_speed_33", 9197, 43) }
public val PhaseEssentialRes.string.essential_settings_speed_45: StringResource by lazy { stringAt("essential_settings_speed_45", 9241, 43) }
public val PhaseEssentialRes.string.essential_settings_speed_78: StringResource by lazy { stringAt("essential_settings_speed_78", 9285, 43) }
/**
 * success_ keys follow speed_ since u follows p; the first starts at 9285 + 43 + 1 = 9329.
 */
public val PhaseEssentialRes.string.essential_settings_success_custom_frequency_updated: StringResource by lazy { stringAt("essential_settings_success_custom_frequency_updated", 9329, 91) }
public val PhaseEssentialRes.string.essential_settings_success_dvs_updated: StringResource by lazy { stringAt("essential_settings_success_dvs_updated", 9421, 70) }
public val PhaseEssentialRes.string.essential_settings_success_remote_shutdown_updated: StringResource by lazy { stringAt("essential_settings_success_remote_shutdown_updated", 9492, 86) }
public val PhaseEssentialRes.string.essential_settings_success_remote_speed_updated: StringResource by lazy { stringAt("essential_settings_success_remote_speed_updated", 9579, 87) }
public val PhaseEssentialRes.string.essential_settings_success_reset_sent: StringResource by lazy { stringAt("essential_settings_success_reset_sent", 9667, 69) }
/**
 * system_status_ follows success_ in name order, y after u; 9737 + 107 + 1 = 9845.
 */
public val PhaseEssentialRes.string.essential_settings_system_status_receiver_reset_tooltip: StringResource by lazy { stringAt("essential_settings_system_status_receiver_reset_tooltip", 9737, 107) }
public val PhaseEssentialRes.string.essential_settings_system_status_receiver_restart_tooltip: StringResource by lazy { stringAt("essential_settings_system_status_receiver_restart_tooltip", 9845, 113) }
public val PhaseEssentialRes.string.essential_settings_system_status_remote_reset_tooltip: StringResource by lazy { stringAt("essential_settings_system_status_remote_reset_tooltip", 9959, 101) }
/**
 * 10061 + 107 + 1 = 10169 starts restart_subtitle.
 */
public val PhaseEssentialRes.string.essential_settings_system_status_remote_restart_tooltip: StringResource by lazy { stringAt("essential_settings_system_status_remote_restart_tooltip", 10061, 107) }
public val PhaseEssentialRes.string.essential_settings_system_status_restart_subtitle: StringResource by lazy { stringAt("essential_settings_system_status_restart_subtitle", 10169, 113) }
public val PhaseEssentialRes.string.essential_settings_system_status_unknown: StringResource by lazy { stringAt("essential_settings_system_status_unknown", 10283, 60) }
/**
 * The four tab_ keys start at 10344, 10403, 10454 and 10499, each the previous start plus its size
 * plus one.
 */
public val PhaseEssentialRes.string.essential_settings_tab_calibration: StringResource by lazy { stringAt("essential_settings_tab_calibration", 10344, 58) }
public val PhaseEssentialRes.string.essential_settings_tab_pairing: StringResource by lazy { stringAt("essential_settings_tab_pairing", 10403, 50) }
public val PhaseEssentialRes.string.essential_settings_tab_setup: StringResource by lazy { stringAt("essential_settings_tab_setup", 10454, 44) }
public val PhaseEssentialRes.string.essential_settings_tab_system_status: StringResource by lazy { stringAt("essential_settings_tab_system_status", 10499, 64) }
/**
 * update_ keys come last since u follows e; the first starts at 10499 + 64 + 1 = 10564.
 */
public val PhaseEssentialRes.string.update_modal_step_finalizing: StringResource by lazy { stringAt("update_modal_step_finalizing", 10564, 48) }
public val PhaseEssentialRes.string.update_modal_step_preparing: StringResource by lazy { stringAt("update_modal_step_preparing", 10613, 63) }
public val PhaseEssentialRes.string.update_modal_step_restarting_receiver: StringResource by lazy { stringAt("update_modal_step_restarting_receiver", 10677, 77) }
/**
 * 10755 + 83 + 1 = 10839, the start of updating_receiver_stm.
 */
public val PhaseEssentialRes.string.update_modal_step_updating_receiver_nrf: StringResource by lazy { stringAt("update_modal_step_updating_receiver_nrf", 10755, 83) }
public val PhaseEssentialRes.string.update_modal_step_updating_receiver_stm: StringResource by lazy { stringAt("update_modal_step_updating_receiver_stm", 10839, 75) }
/**
 * remote_a and remote_b again share a size, 67, so their starts are 68 apart.
 */
public val PhaseEssentialRes.string.update_modal_step_updating_remote_a: StringResource by lazy { stringAt("update_modal_step_updating_remote_a", 10915, 67) }
public val PhaseEssentialRes.string.update_modal_step_updating_remote_b: StringResource by lazy { stringAt("update_modal_step_updating_remote_b", 10983, 67) }
/**
 * The last range ends at 11051 + 85 = 11136, so the file must hold at least 11136 bytes. A key
 * sorting after this one would start at 11137.
 */
public val PhaseEssentialRes.string.update_remote_blocked_by_receiver_tooltip: StringResource by lazy { stringAt("update_remote_blocked_by_receiver_tooltip", 11051, 85) }
