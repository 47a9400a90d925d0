/*
 * Stand-in for the app's analytics service (not rebuilt: nothing is sent anywhere). Every event
 * is written to the log, so a run shows what would have been tracked.
 */
package com.veltanix.manager.features.analytics

import com.veltanix.logger.Logger

class AnalyticsManager {
    fun logEvent(eventName: String, params: Map<String, Any?> = emptyMap()) {
        Logger.info("Analytics event $eventName $params")
    }
}
