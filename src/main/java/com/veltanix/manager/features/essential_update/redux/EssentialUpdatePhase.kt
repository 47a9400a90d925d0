/*
 * Declaration order places ReceiverRestarting between the receiver's STM32 and NRF52 phases.
 */
package com.veltanix.manager.features.essential_update.redux

/**
 * The phases of an Essential update.
 */
enum class EssentialUpdatePhase {
  Preparing,
  ReceiverStm,
  ReceiverRestarting,
  ReceiverNrf,
  RemoteA,
  RemoteB,
  Finalizing,
}
