/*
 * Builds the polled reads that monitoring runs against an Essential receiver: motion, radio and
 * stats for each of the two decks, plus one battery read. Per-deck reads go through deckPairStory,
 * which runs deck A then deck B and gathers both results into a Pair. Each raw read opens the
 * device through bulkModule, fetches a config zone and strips it to its payload before parsing.
 * publishEssentialStats then flattens one deck's stats into named numeric samples on a
 * SourceOutput.
 */
package com.veltanix.manager.features.essential_monitoring

import com.veltanix.manager.features.essential_actions.remoteStatsOperation
import com.veltanix.manager.features.phase_monitoring.engine.SourceOutput
import com.veltanix.sdk.product.UsbProduct
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.BatteryInfo
import com.veltanix.sdk.product.essential.parsers.RemoteData
import com.veltanix.sdk.product.essential.parsers.RemoteRadioData
import com.veltanix.sdk.product.essential.parsers.RemoteStats
import com.veltanix.sdk.product.essential.parsers.parseBatteryInfo
import com.veltanix.sdk.product.essential.parsers.parseRemoteDataV5
import com.veltanix.sdk.product.essential.parsers.parseRemoteRadioDataV6
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.Story
import com.veltanix.sdk.product.operations.asReference
import com.veltanix.sdk.product.operations.executeOperation
import com.veltanix.sdk.product.operations.executeStory
import com.veltanix.sdk.product.operations.storyBuilder

import kotlinx.coroutines.Deferred

/**
 * Both deck operations get the story name plus "-A" or "-B", so the same per-deck operation
 * factory serves every paired request.
 */
fun <E : UsbProduct, T> deckPairStory(
    name: String,
    operationFor: (DeckId) -> Operation<E, T>,
): Story<E, Pair<T, T>> = storyBuilder(name) {
    // The returned keys are what the collect step later uses to look up each deck's last result.
    val deckA = operation(operationFor(DeckId.A).asReference().updateName("$name-A")).key
    val deckB = operation(operationFor(DeckId.B).asReference().updateName("$name-B")).key
    // Combines the last results of both deck operations into a pair
    operation("$name-collect") { _, context ->
        runCatching { context.getLastResultValue(deckA) to context.getLastResultValue(deckB) }
    }
}

/**
 * Reads one config zone with a 250 ms default timeout and keeps only the extracted payload, so
 * callers parse payload bytes rather than the raw packet.
 */
private fun EssentialReceiver.readZone(
    destination: Int,
    zoneId: Int,
    zoneOffset: Int,
    dataSize: Int,
    timeoutMs: Long = 250,
) = bulkModule.readConfigPacket(destination, zoneId, zoneOffset, dataSize, timeoutMs, 0)
    .map(bulkModule::extractPayload)

private fun EssentialReceiver.radioOperation(deck: DeckId) = bulkModule
    .withOpenedDeviceOperation("monitoringEssentialRadio-${deck.name}") {
        // Deck A gives (9 + 0) * 4 = 36 and deck B gives (9 + 6) * 4 = 60.
        val offset = (9 + (if (deck == DeckId.A) 0 else 6)) * 4
        // Integer division turns the offset into (18 + 36) / 4 = 13 for A and (18 + 60) / 4 = 19
        // for B; the first two payload bytes are dropped before parsing.
        readZone(2, 5, (18 + offset) / 4, 4)
            .map { parseRemoteRadioDataV6(it.copyOfRange(2, it.size)) }
    }

fun EssentialReceiver.radioRequest(): Deferred<Result<Pair<RemoteRadioData, RemoteRadioData>>> =
    executeStory(deckPairStory("monitoringEssentialRadio") { radioOperation(it) })

fun EssentialReceiver.statsRequest(): Deferred<Result<Pair<RemoteStats, RemoteStats>>> =
    executeStory(
        deckPairStory("monitoringEssentialStats") { deck -> remoteStatsOperation(deck) },
    )

/**
 * The battery is read once, not per deck, so it uses a single operation instead of deckPairStory.
 */
fun EssentialReceiver.batteryRequest(): Deferred<Result<BatteryInfo>> =
    executeOperation(
        bulkModule.withOpenedDeviceOperation("monitoringEssentialBattery") {
            readZone(2, 11, 3, 16).map(::parseBatteryInfo)
        },
    )

private fun EssentialReceiver.motionOperation(deck: DeckId) = bulkModule
    .withOpenedDeviceOperation("monitoringEssentialMotion-${deck.name}") {
        // Reads 16 bytes from zone 5 at offset 9 for deck A or 15 for deck B.
        readZone(2, 5, if (deck == DeckId.A) 9 else 15, 16)
            .map(::parseRemoteDataV5)
    }

fun EssentialReceiver.motionRequest(): Deferred<Result<Pair<RemoteData, RemoteData>>> =
    executeStory(deckPairStory("monitoringEssentialMotion") { deck -> motionOperation(deck) })

/**
 * Every stat becomes one sample keyed by deck and field name, all stamped with the same time t.
 */
fun publishEssentialStats(session: SourceOutput, t: Long, deck: String, stats: RemoteStats) {
    val radio = stats.radio
    // mapOf keeps insertion order, so samples are published in the order listed here.
    val values: Map<String, Number> = mapOf(
        "sessions" to stats.nbSessions,
        "useDuration" to stats.totalUseDuration.toDouble(),
        "charges" to stats.nbCharges,
        "fullCharges" to stats.nbFullCharges,
        "overMaxSpeed" to stats.overMaxSpeed,
        "shutdownNoMove" to stats.nbShutdownOnNoMove,
        "shutdownLostRadio" to stats.nbShutdownOnLostRadio,
        "shutdownReceiverConnection" to stats.nbShutdownOnReceiverConnection,
        "crashSam" to stats.crashSam,
        "crashFault" to stats.crashFault,
        "crashAssert" to stats.crashAssert,
        "crashWatchdog" to stats.crashWatchdog,
        "dropSize5" to radio.dropSize5,
        "dropSize10" to radio.dropSize10,
        "dropSize30" to radio.dropSize30,
        "dropSize50Others" to radio.dropSize50Others,
        "recovery" to radio.recovery.toDouble(),
        "link0Ack" to radio.counters.first.ack,
        "link0Rx" to radio.counters.first.rx,
        "link0Crc" to radio.counters.first.crc,
        "link0Timeout" to radio.counters.first.timeout,
        "link1Ack" to radio.counters.second.ack,
        "link1Rx" to radio.counters.second.rx,
        "link1Crc" to radio.counters.second.crc,
        "link1Timeout" to radio.counters.second.timeout,
        "totalAngle" to stats.totalAngle.toDouble(),
    )
    // Each Number is widened to Double because publish takes a Double, whatever the stat's own
    // numeric type.
    for ((field, value) in values) {
        session.publish(EssentialMonitoringFields.essentialStats(deck, field), t, value.toDouble())
    }
}
