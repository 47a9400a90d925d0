/*
 * Adapts the receiver into a suspend () -> Boolean that calls its persistRegisters. The name and
 * JVM signature passed to the base class describe that target.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound suspend reference to EssentialCustomizeApplyColorsOnDeviceEnhancer.persistRegisters.
internal class PersistRegistersFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    EssentialCustomizeApplyColorsOnDeviceEnhancer::class.java,
    "persistRegisters",
    "persistRegisters(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend () -> Boolean {
    /**
     * invoke casts the stored receiver on every call, so a receiver of any other type fails here
     * with ClassCastException.
     */
    @Suppress("FunctionNaming")
    override suspend operator fun invoke(): Boolean = (receiver as EssentialCustomizeApplyColorsOnDeviceEnhancer).persistRegisters()
}
