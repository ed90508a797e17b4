/*
 * Builds short, readable notes for telemetry events such as storage transfers, screen updates,
 * translations, firmware updates and erases. Every size goes through `formatBytes`, the storage
 * note adds `formatPercentSaved`, and the erase note uses `Duration.compact`. Each function is
 * pure and independent. Most collect pieces in a list and join them with ", ", so the order of the
 * appends sets the order of the text.
 */
package com.veltanix.logger.diagnostics

import kotlin.time.Duration

/** Bytes per displayed KB in [formatBytes] (binary). */
private const val KB: Long = 1024

/** Bytes per displayed MB in [formatBytes] (binary). */
private const val MB: Long = 1024 * 1024

/** One-decimal fixed-point factor for [formatBytes], so the tenths can be rendered with integer arithmetic. */
private const val ONE_DP: Long = 10

/**
 * Render a byte count compactly: `"812 B"` < 1 KiB, `"116.0 KB"` < 1 MiB (one decimal),
 * `"90.8 MB"` ≥ 1 MiB (one decimal), rounded to the nearest tenth. Negative counts render
 * as `"0 B"`.
 */
fun formatBytes(bytes: Long): String = when {
    bytes < 0 -> "0 B"
    bytes < KB -> "$bytes B"
    bytes < MB -> {
        // Adding half a KB before dividing rounds to the nearest tenth. For example, 118,784 bytes
        // gives (1,187,840 + 512) / 1024 = 1160 tenths, shown as "116.0 KB". Just under 1 MiB,
        // 1,048,575 bytes rounds to "1024.0 KB".
        val tenths = (bytes * ONE_DP + KB / 2) / KB
        "${tenths / ONE_DP}.${tenths % ONE_DP} KB"
    }
    else -> {
        // Uses the same rounding at MB scale. For example, 95,210,000 bytes gives 952,624,288 /
        // 1,048,576 = 908 tenths, shown as "90.8 MB".
        val tenths = (bytes * ONE_DP + MB / 2) / MB
        "${tenths / ONE_DP}.${tenths % ONE_DP} MB"
    }
}

/** [formatBytes] for an [Int] count. */
fun formatBytes(bytes: Int): String = formatBytes(bytes.toLong())

/** [formatBytes] for a [UInt] count. */
fun formatBytes(bytes: UInt): String = formatBytes(bytes.toLong())

/**
 * Size change from [raw] to [compressed] as a percentage of [raw]: `"-40%"` when smaller,
 * `"+5%"` when larger, and `"0%"` when equal or when [raw] is not positive.
 */
fun formatPercentSaved(raw: Long, compressed: Long): String {
    if (raw <= 0) return "0%"
    // Integer division truncates toward zero. With raw 1000, compressed 605 gives 39, shown as
    // "-39%", and compressed 1050 gives -5, shown as "+5%".
    val saved = (raw - compressed) * 100 / raw
    return when {
        saved > 0 -> "-$saved%"
        saved < 0 -> "+${-saved}%"
        else -> "0%"
    }
}

/**
 * Note for an external-storage transfer: raw and compressed size with the percentage saved,
 * the chunk count and whether storage was erased; just `"matched (CRC32)"` when the CRC matched.
 */
@Suppress("LongParameterList")
fun formatExternalStorageNote(
    rawBytes: Int,
    compressedBytes: Int,
    chunkCount: Int,
    erased: Boolean = false,
    crcMatched: Boolean = false,
): String {
    // A CRC match returns early, so the sizes, chunk count and erase flag are all ignored.
    if (crcMatched) return "matched (CRC32)"
    val chunks = if (chunkCount == 1) "1 chunk" else "$chunkCount chunks"
    val parts = mutableListOf(
        "${formatBytes(rawBytes)} -> ${formatBytes(compressedBytes)} " +
            "(${formatPercentSaved(rawBytes.toLong(), compressedBytes.toLong())})",
        chunks,
    )
    // "erased" always comes last. For example, 4096 → 2048 bytes in one chunk gives "4.0 KB -> 2.0
    // KB (-50%), 1 chunk, erased".
    if (erased) parts += "erased"
    return parts.joinToString(", ")
}

/**
 * Note for a screen update: the optional screen-count note, bytes and chunks sent, the erase
 * (with its reason) and retries; a "matched" note when the host or the device skipped everything.
 */
@Suppress("LongParameterList")
fun formatScreenUpdateNote(
    screenCountNote: String? = null,
    bytesTransferred: Long,
    chunkCount: Int,
    allHostSkipped: Boolean = false,
    allDeviceSkipped: Boolean = false,
    erased: Boolean = false,
    eraseReason: String? = null,
    retries: Int = 0,
): String {
    // Nothing was sent: report only where the match was found.
    if (allHostSkipped) return screenCountNote?.let { "$it (matched host)" } ?: "matched (host)"
    // The host check runs first, so when both skip flags are set the host wording wins.
    if (allDeviceSkipped) return screenCountNote?.let { "$it (matched device)" } ?: "matched (device)"

    val chunks = if (chunkCount == 1) "1 chunk" else "$chunkCount chunks"
    val parts = mutableListOf<String>()
    screenCountNote?.let { parts += it }
    parts += "${formatBytes(bytesTransferred)}, $chunks"
    // `eraseReason` is read only when `erased` is true.
    if (erased) parts += eraseReason?.let { "erased ($it)" } ?: "erased"
    // A retries value of zero or less adds nothing.
    if (retries > 0) parts += "${retries}x retry"
    return parts.joinToString(", ")
}

/** Note for a translation: the deck count, total size and, when known and positive, the page count. */
fun formatTranslationNote(deckCount: Int, totalBytes: Long, totalPages: Int? = null): String {
    val decks = if (deckCount == 1) "1 deck" else "$deckCount decks"
    val segments = mutableListOf(formatBytes(totalBytes))
    if (totalPages != null && totalPages > 0) {
        segments += if (totalPages == 1) "1 page" else "$totalPages pages"
    }
    // For example, 2 decks, 3000 bytes and 1 page give "2 decks (2.9 KB, 1 page)".
    return "$decks (${segments.joinToString(", ")})"
}

/**
 * Note for a firmware update: `"vOld -> vNew"` when the current version is known and differs,
 * otherwise `"vNew"`, followed by the image size and packet count when positive.
 */
fun formatFirmwareNote(
    targetVersion: String,
    currentVersion: String? = null,
    binSize: Int? = null,
    packetCount: Int? = null,
): String {
    // Strips one leading "v" and then adds one back, so both "v2.1" and "2.1" become "v2.1".
    val target = "v${targetVersion.removePrefix("v")}"
    val current = currentVersion?.removePrefix("v")
    // Both versions are compared without their "v", so "v2.1" against "2.1" counts as unchanged
    // and shows only the target.
    val versions = if (current != null && current != target.removePrefix("v")) "v$current -> $target" else target
    val specs = mutableListOf<String>()
    if (binSize != null && binSize > 0) specs += formatBytes(binSize)
    if (packetCount != null && packetCount > 0) specs += "$packetCount pkts"
    // Parentheses appear only when at least one positive spec was added.
    return if (specs.isEmpty()) versions else "$versions (${specs.joinToString(", ")})"
}

/** Note for firmware that needs no update, with the current version when known. */
fun formatFirmwareUpToDateNote(currentVersion: String?): String {
    // A null version gives plain "up to date".
    val current = currentVersion?.removePrefix("v")?.let { " (v$it)" }.orEmpty()
    return "up to date$current"
}

/** Note for an erase: the section count and, when given, how long it took. */
fun formatEraseNote(sectionCount: Int, duration: Duration? = null): String {
    val sections = if (sectionCount == 1) "1 section" else "$sectionCount sections"
    // For example, 3 sections and 1500 ms give "3 sections (1.5s)".
    return duration?.let { "$sections (${it.compact()})" } ?: sections
}
