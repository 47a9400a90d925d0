/*
 * Defines the monitoring family that every Essential source declares, drawn in the app's orange
 * color.
 */
@file:JvmName("EssentialMonitoringSourcesKt")

package com.veltanix.manager.features.essential_monitoring

import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.phase_monitoring.model.MonitoringFamily

val EssentialMonitoringFamily = MonitoringFamily("Essential", "Phase Essential", "Essential", "ESS", AppColors.orange)
