/*
 * Splits one charging progress at 0.62: the head drains first, then the tail fades, so the two
 * never change at once.
 */
package com.veltanix.manager.ui_components.phase.receiver

/** How fully the charging trail's head is still drawn: it drains over the first 62% of [activeProgress]. */
fun chargingLedHead(activeProgress: Float): Float =
  if (activeProgress < 0.62f) {
    // For example, 0.31 gives 1 - 0.5 = 0.5.
    1f - activeProgress / 0.62f
  } else {
    0f
  }

/**
 * How much of the charging trail's tail is still drawn: it stays full for the first 62% of
 * [activeProgress], then fades out linearly over the rest.
 */
fun chargingLedTail(activeProgress: Float): Float =
  if (activeProgress < 0.62f) {
    1f
  } else {
    // For example, 0.81 gives 1 - 0.19 / 0.38 = 0.5; progress above 1 gives negative values, since
    // nothing clamps it here.
    1f - (activeProgress - 0.62f) /
      0.38f
  }
