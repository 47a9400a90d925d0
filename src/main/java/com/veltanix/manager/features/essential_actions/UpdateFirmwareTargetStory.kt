package com.veltanix.manager.features.essential_actions

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateHelper
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateTarget
import com.veltanix.sdk.product.operations.Story

/** Builds the update story that writes [firmware] to [target]. */
fun updateFirmwareTargetStory(
    receiver: EssentialReceiver,
    target: EssentialUpdateTarget,
    firmware: ByteArray,
): Story<EssentialReceiver, Unit> = EssentialUpdateHelper(receiver).updateTargetStory(target, firmware)
