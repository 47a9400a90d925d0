/*
 * Maps each app string name to a StringResource that points at that name's one line in
 * values/strings.commonMain.cvr (`string|name|<base64 of the UTF-8 text>`) by byte offset and size.
 * Written together with that file by one script, so the two must be regenerated together.
 */
@file:OptIn(InternalResourceApi::class)

package com.veltanix.phase_manager.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val STRINGS = "composeResources/com.veltanix.phase_manager.resources/values/strings.commonMain.cvr"

/** One ResourceItem with no qualifiers: the byte offset and size of the key's line in STRINGS. */
private fun stringAt(key: String, offset: Long, size: Long) =
    StringResource("string:$key", key, setOf(ResourceItem(setOf(), STRINGS, offset, size)))

/**
 * Receiver and receiver, like Remote and remote, are extension properties on Res.string in one
 * file, so their getters would compile to the same JVM method name. The JvmName renames only the
 * capitalised getter, and Kotlin callers still write Res.string.Receiver. Entries are sorted by
 * key in character order, capitals first, and each offset is the previous offset plus its size
 * plus one: 0 + 28 + 1 = 29 for Remote.
 */
@get:JvmName("getReceiverCapitalised") public val Res.string.Receiver: StringResource by lazy { stringAt("Receiver", 0, 28) }
/**
 * This has the same getter clash as the one above, here with remote further down. 29 + 22 + 1 = 52
 * gives the offset of apply.
 */
@get:JvmName("getRemoteCapitalised") public val Res.string.Remote: StringResource by lazy { stringAt("Remote", 29, 22) }
/**
 * by lazy builds each StringResource on its first read and keeps it afterwards. The key passed in
 * is used both as the resource's key and in its id, here string:apply.
 */
public val Res.string.apply: StringResource by lazy { stringAt("apply", 52, 21) }
public val Res.string.bootloader_reboot_app_action_button: StringResource by lazy { stringAt("bootloader_reboot_app_action_button", 74, 63) }
public val Res.string.bootloader_resolve_issue_action_button: StringResource by lazy { stringAt("bootloader_resolve_issue_action_button", 138, 70) }
/**
 * 209 + 22 + 1 = 232 is where close starts. A wrong size or offset on any entry makes that key's
 * byte range miss its own line in STRINGS.
 */
public val Res.string.cancel: StringResource by lazy { stringAt("cancel", 209, 22) }
public val Res.string.close: StringResource by lazy { stringAt("close", 232, 21) }
public val Res.string.connected: StringResource by lazy { stringAt("connected", 254, 29) }
public val Res.string.dashboard_banner_new_app_update: StringResource by lazy { stringAt("dashboard_banner_new_app_update", 284, 99) }
public val Res.string.dashboard_banner_new_update: StringResource by lazy { stringAt("dashboard_banner_new_update", 384, 83) }
public val Res.string.dashboard_product_name_of_dj: StringResource by lazy { stringAt("dashboard_product_name_of_dj", 468, 52) }
public val Res.string.dashboard_remote_not_connected: StringResource by lazy { stringAt("dashboard_remote_not_connected", 521, 66) }
public val Res.string.dashboard_remote_not_paired: StringResource by lazy { stringAt("dashboard_remote_not_paired", 588, 59) }
public val Res.string.dashboard_title: StringResource by lazy { stringAt("dashboard_title", 648, 35) }
public val Res.string.duration_minutes: StringResource by lazy { stringAt("duration_minutes", 684, 36) }
public val Res.string.force_update_upload_file_success: StringResource by lazy { stringAt("force_update_upload_file_success", 721, 72) }
public val Res.string.home_left_panel_menu_title_updates: StringResource by lazy { stringAt("home_left_panel_menu_title_updates", 794, 54) }
/**
 * Sizes follow the length of each line, so a long entry moves everything after it: 849 + 161 + 1 =
 * 1011 is the offset of notification_renew_pairing_failed_title. Changing the length of any line
 * in STRINGS shifts the offset of every key that follows it.
 */
public val Res.string.notification_renew_pairing_failed_message: StringResource by lazy { stringAt("notification_renew_pairing_failed_message", 849, 161) }
public val Res.string.notification_renew_pairing_failed_title: StringResource by lazy { stringAt("notification_renew_pairing_failed_title", 1011, 67) }
public val Res.string.notification_renew_pairing_success_message: StringResource by lazy { stringAt("notification_renew_pairing_success_message", 1079, 106) }
public val Res.string.notification_renew_pairing_success_title: StringResource by lazy { stringAt("notification_renew_pairing_success_title", 1186, 68) }
/**
 * The lower-case receiver and remote keep their default getter names. They are separate keys from
 * Receiver and Remote, each with its own line, at 1255 and 1284.
 */
public val Res.string.receiver: StringResource by lazy { stringAt("receiver", 1255, 28) }
public val Res.string.remote: StringResource by lazy { stringAt("remote", 1284, 22) }
public val Res.string.renew_pairing: StringResource by lazy { stringAt("renew_pairing", 1307, 41) }
public val Res.string.renew_pairing_tooltip: StringResource by lazy { stringAt("renew_pairing_tooltip", 1349, 105) }
public val Res.string.reset: StringResource by lazy { stringAt("reset", 1455, 21) }
public val Res.string.retry: StringResource by lazy { stringAt("retry", 1477, 21) }
public val Res.string.settings_tab_remote_pairing_button: StringResource by lazy { stringAt("settings_tab_remote_pairing_button", 1499, 62) }
/**
 * This is the largest entry, at 179 bytes. 1562 + 179 + 1 = 1742 is the offset of
 * settings_tab_remote_pairing_receiver_serial.
 */
public val Res.string.settings_tab_remote_pairing_description: StringResource by lazy { stringAt("settings_tab_remote_pairing_description", 1562, 179) }
public val Res.string.settings_tab_remote_pairing_receiver_serial: StringResource by lazy { stringAt("settings_tab_remote_pairing_receiver_serial", 1742, 75) }
public val Res.string.settings_tab_remote_pairing_title: StringResource by lazy { stringAt("settings_tab_remote_pairing_title", 1818, 61) }
public val Res.string.settings_tab_remote_pairing_unconnected_remote: StringResource by lazy { stringAt("settings_tab_remote_pairing_unconnected_remote", 1880, 82) }
public val Res.string.settings_tab_system_status_button_restart: StringResource by lazy { stringAt("settings_tab_system_status_button_restart", 1963, 61) }
public val Res.string.settings_tab_system_status_receiver_connected: StringResource by lazy { stringAt("settings_tab_system_status_receiver_connected", 2025, 65) }
public val Res.string.settings_tab_system_status_remote_connected_to: StringResource by lazy { stringAt("settings_tab_system_status_remote_connected_to", 2091, 86) }
public val Res.string.settings_tab_system_status_remote_not_connected: StringResource by lazy { stringAt("settings_tab_system_status_remote_not_connected", 2178, 75) }
public val Res.string.settings_tab_system_status_remote_on_receiver: StringResource by lazy { stringAt("settings_tab_system_status_remote_on_receiver", 2254, 73) }
public val Res.string.settings_tab_system_status_remote_out_of_receiver: StringResource by lazy { stringAt("settings_tab_system_status_remote_out_of_receiver", 2328, 85) }
public val Res.string.settings_tab_system_status_serial_number: StringResource by lazy { stringAt("settings_tab_system_status_serial_number", 2414, 60) }
public val Res.string.settings_tab_system_status_title: StringResource by lazy { stringAt("settings_tab_system_status_title", 2475, 60) }
public val Res.string.settings_version: StringResource by lazy { stringAt("settings_version", 2536, 32) }
/**
 * update_modal_* sorts before updates_* because the underscore comes before the letter s in
 * character order. The offsets keep rising in that same order.
 */
public val Res.string.update_modal_error_title: StringResource by lazy { stringAt("update_modal_error_title", 2569, 52) }
public val Res.string.update_modal_progress_description: StringResource by lazy { stringAt("update_modal_progress_description", 2622, 105) }
public val Res.string.update_modal_progress_title: StringResource by lazy { stringAt("update_modal_progress_title", 2728, 47) }
public val Res.string.update_modal_success_title: StringResource by lazy { stringAt("update_modal_success_title", 2776, 54) }
public val Res.string.updates_modal_receiver_title: StringResource by lazy { stringAt("updates_modal_receiver_title", 2831, 68) }
public val Res.string.updates_modal_remote_title: StringResource by lazy { stringAt("updates_modal_remote_title", 2900, 62) }
/**
 * This is the last entry, ending at byte 2963 + 39 = 3002. No later key depends on its size.
 */
public val Res.string.updates_version: StringResource by lazy { stringAt("updates_version", 2963, 39) }
