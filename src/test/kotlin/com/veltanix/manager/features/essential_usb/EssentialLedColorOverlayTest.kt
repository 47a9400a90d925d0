/*
 * These tests drive EssentialLedColorOverlay with plain values: an Any receiver key, an Int slot,
 * and a String standing for the colours. Each update records a colour for one receiver and slot at
 * a stage: REQUESTED, WRITTEN or FAILED. colors returns what should show there. A read is
 * bracketed by readStarted, which returns a token, and readCompleted, which takes that token back.
 * The overlay then drops only what the read has already covered.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.manager.features.essential_usb.EssentialLedWriteStage.FAILED
import com.veltanix.manager.features.essential_usb.EssentialLedWriteStage.REQUESTED
import com.veltanix.manager.features.essential_usb.EssentialLedWriteStage.WRITTEN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EssentialLedColorOverlayTest {
    /**
     * Each test gets a new, empty overlay.
     */
    private val overlay = EssentialLedColorOverlay<Any, Int, String>()
    private val receiver = Any()
    private val other = Any()

    @Test
    fun newestRequestWinsUntilWrittenAndAReadDropsOnlyWritesBeforeItStarted() {
        // Trace: red and blue are requested, then red is written. blue is the newest request, so
        // it still shows. The green write lands after the read token is taken, so completing that
        // read keeps green. A second full read removes it.
        overlay.update(receiver, 0, "red", REQUESTED)
        overlay.update(receiver, 0, "blue", REQUESTED)
        overlay.update(receiver, 0, "red", WRITTEN)
        assertEquals("blue", overlay.colors(receiver, 0))
        overlay.update(receiver, 0, "blue", WRITTEN)
        val read = overlay.readStarted()
        overlay.update(receiver, 0, "green", WRITTEN)
        overlay.readCompleted(receiver, read)
        assertEquals("green", overlay.colors(receiver, 0))
        overlay.readCompleted(receiver, overlay.readStarted())
        assertNull(overlay.colors(receiver, 0))
    }

    @Test
    fun failedWritesAndOtherReceiversKeepWhatIsStillPending() {
        // Trace: red is written, blue is requested, and green fails without ever being requested,
        // so blue still shows. When blue fails, red shows again. Completing the read clears the
        // written red for receiver but keeps its requested gold. dropRequestsExcept removes the
        // pink request for other but keeps its written white.
        overlay.update(receiver, 0, "red", WRITTEN)
        overlay.update(receiver, 0, "blue", REQUESTED)
        overlay.update(receiver, 0, "green", FAILED)
        assertEquals("blue", overlay.colors(receiver, 0))
        overlay.update(receiver, 0, "blue", FAILED)
        assertEquals("red", overlay.colors(receiver, 0))

        overlay.update(other, 0, "white", WRITTEN)
        overlay.update(other, 1, "pink", REQUESTED)
        overlay.update(receiver, 1, "gold", REQUESTED)
        overlay.readCompleted(receiver, overlay.readStarted())
        overlay.dropRequestsExcept(receiver)
        assertEquals(listOf(null, "gold", "white", null), listOf(overlay.colors(receiver, 0), overlay.colors(receiver, 1), overlay.colors(other, 0), overlay.colors(other, 1)))
    }
}
