/*
 * Helpers for device stories (operations run in sequence): a gate operation may end a story early
 * because the rest has nothing to do, which is not a failure for the caller.
 */
package com.veltanix.manager.utils

import com.veltanix.logger.Logger

/** The failure a story's gate operation ends the story with when the remaining steps are not needed. */
class StoryGateSkip(reason: String) : Exception(reason)

/**
 * Passes [result] through, except a story ended by a [StoryGateSkip]: that one is logged under
 * [label], [onSkip] runs and the story counts as a success.
 */
fun recoverStoryGateSkip(result: Result<Unit>, label: String, onSkip: () -> Unit): Result<Unit> {
    val skip = result.exceptionOrNull() as? StoryGateSkip ?: return result
    Logger.info("$label skipped by its gate: ${skip.message}")
    onSkip()
    return Result.success(Unit)
}
