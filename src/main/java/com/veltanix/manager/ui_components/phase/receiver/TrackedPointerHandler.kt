/*
 * Turns raw pointer events into a position in fixed illustration coordinates, stored in shared
 * Compose state that other code can read. The handler loops for as long as the pointer-input
 * coroutine lives, rewriting the state after every event.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Keeps [trackedPointer] at the pointer's position in the 1713 x 2197 illustration space, or null once it leaves. */
private class TrackedPointerHandler(
  private val trackedPointer: MutableState<Offset?>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    awaitPointerEventScope {
      while (true) {
        val event = awaitPointerEvent()
        val position = event.changes.firstOrNull()?.position
        trackedPointer.value =
          if (event.type == PointerEventType.Exit || position == null) {
            null
          } else {
            // Scales by the node's size: a pointer at (500, 600) on a 1000 x 1200 node maps to
            // (856.5, 1098.5).
            Offset(
              position.x / size.width * 1713f,
              position.y / size.height * 2197f,
            )
          }
      }
    }
  }
}
