package com.garsario.ui.scan

import com.garsario.data.saf.MediaRef
import org.junit.Assert.assertEquals
import org.junit.Test

class ScanGroupTest {
    /** Group rules: only bitrates strictly above the threshold count, unread (0) bitrates leave the minimum, uniform is within 8 kbps. */
    @Test
    fun groupCountsOnlyBitratesAboveTheThreshold() {
        fun f(kbps: Int) = ScanFile(MediaRef("u$kbps", "$kbps.mp3", "audio/mpeg", 1L, 0L, ""), 1000L, kbps)
        val g = ScanGroup("x", listOf(f(0), f(96), f(128)))
        assertEquals(1, g.uncompressed(96))
        assertEquals(96 to 128, g.kbpsMin to g.kbpsMax)
        assertEquals(false, g.uniform)
        assertEquals(true, ScanGroup("y", listOf(f(120), f(128))).uniform)
    }
}
