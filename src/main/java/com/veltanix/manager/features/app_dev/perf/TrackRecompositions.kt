/*
 * Counts how often a composable recomposes. With the system property app.trackRecompositions set
 * to true, each count is printed with its tag.
 */
package com.veltanix.manager.features.app_dev.perf

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private val counts = ConcurrentHashMap<String, AtomicInteger>()
private val enabled = System.getProperty("app.trackRecompositions") == "true"

@Composable
fun TrackRecompositions(tag: String) {
    SideEffect {
        val count = counts.getOrPut(tag) { AtomicInteger() }.incrementAndGet()
        if (enabled) println("recomposition $tag #$count")
    }
}
