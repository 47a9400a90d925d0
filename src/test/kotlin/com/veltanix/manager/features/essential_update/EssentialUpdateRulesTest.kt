/*
 * The rules the update jobs rest on: the version rule, the checks of dropped .bin images and
 * .phbin descriptors (and the matcher of files opened with the program), and the mapping of flash
 * progress onto the update dialog's bar.
 */
package com.veltanix.manager.features.essential_update

import com.veltanix.manager.features.essential_update.redux.EssentialUpdatePhase.ReceiverNrf
import com.veltanix.manager.features.essential_update.redux.EssentialUpdatePhase.ReceiverStm
import com.veltanix.manager.features.essential_update.redux.EssentialUpdatePhase.RemoteA
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateProgressMapper
import com.veltanix.manager.product.phaseessential.PhaseEssentialFirmwareFiles
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.sdk.product.essential.dfu.FirmwareChip
import com.veltanix.sdk.product.essential.parsers.PhaseVersion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** An image of the bundled catalog. */
internal fun bundledFirmware(name: String) = runBlocking { PhaseEssentialRes.readBytes("files/essentialFirmware/$name") }

/**
 * Each test gets a fresh temporary folder, and the folder is removed after the test.
 */
class EssentialUpdateRulesTest {
    @get:Rule
    val dir = TemporaryFolder()
    /**
     * JUnit makes a new instance for each test, so the bundled STM image is read again for each
     * one.
     */
    private val stm = bundledFirmware("stm32_app.bin")

    /**
     * Writes into the temporary folder and replaces an existing file with the same name.
     */
    private fun file(name: String, bytes: ByteArray) = dir.root.resolve(name).apply { writeBytes(bytes) }

    @Test
    fun aStableDeviceIsUpdatedOnlyWhenOlderABetaOrBootloaderOneAlways() {
        // Checks a current version, which may be null, against target 6.0, with an optional
        // bootloader flag.
        fun needs(current: String?, boot: Boolean = false) =
            needsEssentialUpdate(EssentialFirmwareVersion.parse(current), EssentialFirmwareVersion.parse("6.0")!!, boot)
        // 5.5 is older, so true. A 6.0 beta is true. 7.0 is newer but in bootloader, so true. 6.0,
        // 6.0.3 and 6.1 are false. A null current version is false.
        assertEquals(
            listOf(true, true, true, false, false, false, false),
            listOf(needs("5.5"), needs("6.0 beta"), needs("7.0", boot = true), needs("6.0"), needs("6.0.3"), needs("6.1"), needs(null)),
        )
    }

    @Test
    fun binImagesMustFitInSizeCarryAHeaderAndMatchTheirCrc() {
        // The name any-name.bin carries nothing, so the chip and version come from the bytes.
        val image = file("any-name.bin", stm).readEssentialFirmwareImage()
        assertEquals(FirmwareChip.STM32 to PhaseVersion(6, 0), image.chip to image.version)
        // The target comes from the header's chip, not from the name.
        val nrf = file("stm32_app.bin", bundledFirmware("nrf52_app.bin")).readEssentialFirmwareImage()
        assertEquals(EssentialLegacyFirmwareBinTarget.NRF52, nrf.getBinTarget())
        val damaged = stm.copyOf().also { it[it.lastIndex]++ }
        // There are four rejected inputs. The first is empty. The second is 2_097_153 bytes, one
        // byte over 2 × 1024 × 1024. The third is only the first 0x200 (512) bytes of the image.
        // The fourth is the image with its last byte changed. Each read must throw.
        for (bad in listOf(ByteArray(0), ByteArray(2_097_153), stm.copyOf(0x200), damaged)) {
            // The failure message shows the size, so the failing input can be identified.
            assertTrue("${bad.size} bytes", runCatching { file("bad.bin", bad).readEssentialFirmwareImage() }.isFailure)
        }
    }

    @Test
    fun phbinDescriptorsCountOnlyWithTheEssentialProductId() {
        // The descriptor is text lines, then a blank line, then the STM image bytes appended after
        // them.
        fun phbin(id: String) = file("receiver-$id.phbin", "PHBIN 1\nproduct-id=$id\nversion=6.1.0\nnotes=n\n\n".toByteArray() + stm)
        val service = EssentialForceUpdateServiceImpl()
        val other = phbin("02a0")
        // A descriptor with a different product id is refused. The matcher below also claims
        // nothing from it or from a plain text file.
        assertTrue(service.submitFilesDroppedToApproval(listOf(other)).isFailure)
        assertNull(PhaseEssentialFirmwareFiles.claim(listOf(other, dir.newFile("notes.txt"))))
        val essential = phbin("01f1")
        assertTrue(service.submitFilesDroppedToApproval(listOf(essential)).getOrThrow().forceUpdatePossible)
        assertNotNull(PhaseEssentialFirmwareFiles.claim(listOf(essential)))
        // The accepted descriptor is kept with its own path, and its payload equals the STM image
        // byte for byte.
        assertEquals(essential.toPath(), service.receiverUpdateDescriptor?.filePath)
        assertArrayEquals(stm, service.receiverUpdateDescriptor!!.essentialFirmwareBytes())
    }

    @Test
    fun progressIsSplitEvenlyOverTheUpdatePhasesAndFinalizingHoldsTheTail() {
        // The asserted values fit three equal bands of 0.32 each (0.96 in all), leaving 0.04 above
        // the last band. After dfu-3, half of the operation maps to 0.32 + 0.16 = 0.48, and the
        // floor is the band start, 0.32.
        val mapper = EssentialUpdateProgressMapper(listOf(ReceiverStm, ReceiverNrf, RemoteA), tailAfterEachPhase = true)
        mapper.onOperation("dfu-3")
        assertEquals(0.48f, mapper.mapProgress(0.5f), 1e-4f)
        assertEquals(0.32f, mapper.progressFloor()!!, 1e-4f)
        // A final check after a phase that is not the last is the receiver restarting.
        mapper.onOperation("final-check")
        // This final check lifts the floor to the end of the current band, 0.64.
        assertEquals(0.64f, mapper.progressFloor()!!, 1e-4f)
        mapper.onOperation("dfu-6")
        mapper.onOperation("final-check")
        assertEquals(0.96f, mapper.progressFloor()!!, 1e-4f)
        // Input above 1 stays capped at the last band's top, 0.96.
        assertEquals(0.96f, mapper.mapProgress(2f), 1e-4f)
        // This mapper has one phase and no tail flag. Input 1.5 is clamped to 1, and before any
        // operation there is no floor.
        val single = EssentialUpdateProgressMapper(listOf(ReceiverStm))
        assertEquals(1f, single.mapProgress(1.5f))
        assertNull(single.progressFloor())
    }
}
