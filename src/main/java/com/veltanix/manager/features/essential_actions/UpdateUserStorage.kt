/*
 * Does a read-modify-write of user storage in two operations run in sequence on the same
 * OperationsContext.
 */
package com.veltanix.manager.features.essential_actions

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.UserStorage
import com.veltanix.sdk.product.operations.OperationsContext

/** Reads the user storage, applies [transform] and writes the result back. */
suspend fun EssentialReceiver.updateUserStorage(
    operationsContext: OperationsContext,
    transform: (UserStorage) -> UserStorage,
): Result<Unit> {
    // If the fetch fails, its error is returned at once, so neither transform nor the write runs.
    val current =
        fetchUserStorageOperation()
            .execute(this, operationsContext)
            .getOrElse { return Result.failure(it) }
    return updateUserStorageOperation(transform(current)).execute(this, operationsContext)
}
