/*
 * Test helper: the program's Koin modules over the simulated receiver, reset with the given flags
 * and set up by the test, with the EssentialUsbService flows collected as the screens do (so
 * monitoring and polling run).
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.manager.appModules
import com.veltanix.manager.product.ProductDeviceSource
import com.veltanix.manager.product.phaseessential.PhaseEssential
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import com.veltanix.sdk.product.essential.sim.SimState
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver

class SimulatedReceiverApp(flags: String = "", setup: SimState.() -> Unit = {}) : AutoCloseable {
    private val koin = run {
        System.setProperty("app.dataDir", Files.createTempDirectory("essential-test").toString())
        SimulatedReceiver.reset(flags)
        synchronized(SimulatedReceiver) { SimulatedReceiver.state.setup() }
        startKoin { modules(appModules(emptyList())) }.koin
    }
    val service: EssentialUsbService = koin.get()

    init {
        koin.get<CoroutineScope>().launch { service.remoteStates().collect {} }
    }

    /** The receiver once the service has read it from the device. */
    suspend fun receiver() = service.receiverState().awaitView(false) { it?.isVersionFromUsbDescriptor ?: true }!!.executor

    override fun close() {
        koin.get<CoroutineScope>().cancel()
        stopKoin()
    }
}

/** Waits up to 10 s for [view] of this flow to equal [expected]; fails showing the last value seen. */
suspend fun <T, V> StateFlow<T>.awaitView(expected: V, view: (T) -> V): T {
    withTimeoutOrNull(10.seconds) { first { view(it) == expected } }
    assertEquals(expected, view(value))
    return value
}

/** Stops the program a test started in the global Koin, if any: the family's device registry, the app's scope, then Koin. */
fun stopStartedProgram() {
    GlobalContext.getOrNull()?.let {
        it.get<ProductDeviceSource<*>>(named(PhaseEssential.name)).registry.stop()
        it.get<CoroutineScope>().cancel()
    }
    stopKoin()
}
