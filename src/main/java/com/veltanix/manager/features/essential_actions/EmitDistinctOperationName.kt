/*
 * Wraps DistinctOperationNames as a plain callback that forwards each operation name to emit.
 */
package com.veltanix.manager.features.essential_actions

internal class EmitDistinctOperationName(
    private val names: DistinctOperationNames,
) : (String) -> Unit {
    override fun invoke(operationName: String) {
        names.emit(operationName)
    }
}
