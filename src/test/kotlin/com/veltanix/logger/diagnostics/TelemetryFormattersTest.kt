/*
 * Checks the text helpers that turn sizes, ratios, counts and durations into short telemetry
 * notes, one test per helper, by comparing the exact strings they return.
 */
package com.veltanix.logger.diagnostics

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds

class TelemetryFormattersTest {

    @Test
    fun `formatBytes renders bytes, KB and MB rounded to a tenth`() {
        // Each example traces the scaling: -1 prints as 0 B; 118,784 / 1024 is 116.0 KB; 1,048,575
        // is just under 1 MiB and rounds to 1024.0 KB; 95,210,000 / 1,048,576 is 90.8 MB.
        assertEquals(listOf("0 B", "812 B", "116.0 KB", "1024.0 KB", "90.8 MB"),
            listOf(-1L, 812L, 118_784L, 1_048_575L, 95_210_000L).map(::formatBytes))
    }

    @Test
    fun `formatPercentSaved for smaller, larger, equal and empty raw sizes`() {
        // The first value is compressed and the second raw: 605 of 1000 saves 39.5% and shows
        // -39%, growth shows a plus sign, and a raw size of zero gives 0%.
        assertEquals(listOf("-39%", "+5%", "0%", "0%"),
            listOf(605L to 1000L, 1050L to 1000L, 1000L to 1000L, 5L to 0L).map { (compressed, raw) -> formatPercentSaved(raw, compressed) })
    }

    @Test
    fun `external storage note`() {
        assertEquals("4.0 KB -> 2.0 KB (-50%), 1 chunk, erased", formatExternalStorageNote(4096, 2048, 1, erased = true))
        assertEquals("4.0 KB -> 2.0 KB (-50%), 3 chunks", formatExternalStorageNote(4096, 2048, 3))
        // When crcMatched is true it replaces the whole note, even with sizes and erased set.
        assertEquals("matched (CRC32)", formatExternalStorageNote(4096, 2048, 3, erased = true, crcMatched = true))
    }

    @Test
    fun `screen update note`() {
        assertEquals("2 screens, 3.0 KB, 2 chunks, erased (full), 1x retry",
            formatScreenUpdateNote("2 screens", 3072, 2, erased = true, eraseReason = "full", retries = 1))
        assertEquals("3.0 KB, 1 chunk, erased", formatScreenUpdateNote(null, 3072, 1, erased = true))
        // With every screen skipped, the note shows only the label and who matched, and host wins
        // when both flags are set.
        assertEquals("2 screens (matched host)", formatScreenUpdateNote("2 screens", 0, 0, allHostSkipped = true, allDeviceSkipped = true))
        assertEquals("matched (host)", formatScreenUpdateNote(null, 0, 0, allHostSkipped = true))
        assertEquals("2 screens (matched device)", formatScreenUpdateNote("2 screens", 0, 0, allDeviceSkipped = true))
        assertEquals("matched (device)", formatScreenUpdateNote(null, 0, 0, allDeviceSkipped = true))
    }

    @Test
    fun `translation note`() {
        // 3000 bytes is 2.9 KB, units are singular for one, and zero pages leaves out the page
        // count.
        assertEquals("2 decks (2.9 KB, 1 page)", formatTranslationNote(2, 3000, 1))
        assertEquals("1 deck (2.9 KB, 4 pages)", formatTranslationNote(1, 3000, 4))
        assertEquals("1 deck (2.9 KB)", formatTranslationNote(1, 3000, 0))
    }

    @Test
    fun `firmware notes`() {
        // A "v" prefix is added only when it is missing, and zero sizes or packet counts are left
        // out.
        assertEquals("v2.0 -> v2.1 (1.0 KB, 8 pkts)", formatFirmwareNote("2.1", "v2.0", 1024, 8))
        assertEquals("v2.1", formatFirmwareNote("v2.1", "2.1", 0, 0))
        assertEquals("v2.1 (8 pkts)", formatFirmwareNote("2.1", packetCount = 8))
        assertEquals("up to date (v2.1)", formatFirmwareUpToDateNote("v2.1"))
        assertEquals("up to date", formatFirmwareUpToDateNote(null))
    }

    @Test
    fun `erase note and Duration compact`() {
        assertEquals("3 sections (1.5s)", formatEraseNote(3, 1500.milliseconds))
        assertEquals("1 section", formatEraseNote(1))
        // Under a second, compact shows milliseconds; 3479 ms shows as 3.4s, so the tenth is cut
        // rather than rounded.
        assertEquals(listOf("999ms", "3.4s"), listOf(999.milliseconds, 3479.milliseconds).map { it.compact() })
    }
}
