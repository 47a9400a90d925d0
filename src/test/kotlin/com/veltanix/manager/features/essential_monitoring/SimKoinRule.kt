package com.veltanix.manager.features.essential_monitoring

import com.veltanix.manager.appModules
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.rules.ExternalResource
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/** The program's Koin modules over a freshly reset simulated receiver, data in a temp folder, analytics events kept. */
class SimKoinRule(private val flags: String = "") : ExternalResource() {
    val dataDir = Files.createTempDirectory("essential-test")!!
    val events = CopyOnWriteArrayList<String>()
    lateinit var koin: Koin
    private var app: KoinApplication? = null
    private val out = System.out

    override fun before() {
        System.setProperty("app.dataDir", dataDir.toString())
        SimulatedReceiver.reset(flags)
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) {
                x?.substringAfter("Analytics event ", "")?.takeIf { it.isNotEmpty() }?.let(events::add)
                super.println(x)
            }
        })
        start()
    }

    override fun after() {
        stop()
        System.setOut(out)
    }

    /** Starts the program's modules (again), with [files] as if opened with the program. */
    fun start(files: List<String> = emptyList()) {
        app = koinApplication { modules(appModules(files)) }.also { koin = it.koin }
    }

    fun stop() {
        koin.get<CoroutineScope>().cancel()
        app?.close()
    }

    val usb get() = koin.get<EssentialUsbService>()

    /** The connected receiver; collecting its state starts the service's polling. */
    suspend fun receiver(): EssentialReceiverState =
        withTimeout(10.seconds) { usb.receiverState().first { it?.isConnected == true }!! }

    /** The first analytics event (name and properties) holding [text]. */
    suspend fun awaitEvent(text: String): String =
        withTimeout(10.seconds) { while (events.none { text in it }) delay(20); events.first { text in it } }
}
