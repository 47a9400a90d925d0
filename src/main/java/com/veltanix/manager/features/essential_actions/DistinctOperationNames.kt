/*
 * Stores only the last forwarded name, which emit compares and replaces.
 */
package com.veltanix.manager.features.essential_actions

/**
 * Collapses each run of consecutive identical operation names to a single call of [onOperation]:
 * the first name is always forwarded, a change is forwarded once, repeats are dropped.
 */
internal class DistinctOperationNames(private val onOperation: (String) -> Unit) {

    private var last: String? = null

    fun emit(name: String) {
        // A, A, B, A forwards A, B, A: a name recurs after any different one.
        if (name == last) return
        last = name
        onOperation(name)
    }
}
