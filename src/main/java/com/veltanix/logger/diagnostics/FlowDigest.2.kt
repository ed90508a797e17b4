/*
 * Holds the shared limits and text helpers used by flow digests. A builder turns plain step names
 * into `NamedMilestone` values for a `FlowDigest`, `compact` renders durations, and
 * `rootCauseText` reduces a throwable's cause chain to one bounded line. `asciiOnly` replaces
 * non-ASCII characters.
 */
package com.veltanix.logger.diagnostics

import kotlin.time.Duration
import kotlin.time.TimeSource

/** Lower bound on a frame's width. */
private const val MIN_FRAME_WIDTH = 76

/** Upper bound on a frame's width. */
private const val MAX_FRAME_WIDTH = 120

/** Width of the time column. */
private const val TIME_WIDTH = 7

/** Milliseconds per second, used when compacting durations. */
private const val MILLIS_PER_SECOND = 1_000

/** How many failure times are shown. */
private const val MAX_FAILURE_TIMES = 4

/** Longest text [rootCauseText] returns; longer text is cut and ends in [ELLIPSIS]. */
private const val MAX_DETAIL_LENGTH = 100

/** Bound on cause-chain walking so a cyclical cause chain can't loop forever. */
private const val MAX_CAUSE_DEPTH = 16

/** Characters with a code at or above this are replaced by `?` in [asciiOnly]. */
private const val ASCII_LIMIT = 128

/** Marks text that was cut short. */
private const val ELLIPSIS = "..."

/** Builds a [FlowDigest] whose milestones are the given step names, in order. */
fun FlowDigest(
    flowName: String,
    steps: List<String>,
    timeSource: TimeSource = TimeSource.Monotonic,
): FlowDigest<NamedMilestone> =
    FlowDigest(flowName, steps.map { NamedMilestone(it) }, timeSource)

/**
 * Matches runs of any whitespace, newlines included, so a multi-line exception message collapses
 * onto one line.
 */
private val WHITESPACE = Regex("\\s+")

/** Renders a duration as `"812ms"` below one second, otherwise as seconds with one decimal (`"3.4s"`). */
fun Duration.compact(): String {
    val millis = inWholeMilliseconds
    if (millis < MILLIS_PER_SECOND) return "${millis}ms"
    // Integer division truncates and does not round. For example, 3,479 ms gives 34 tenths, which
    // renders as "3.4s".
    val tenths = millis / 100
    return "${tenths / 10}.${tenths % 10}s"
}

/**
 * The innermost cause (at most [MAX_CAUSE_DEPTH] levels deep) as `"Type: message"`, with
 * whitespace runs collapsed and the result capped at [MAX_DETAIL_LENGTH] characters.
 */
internal fun Throwable.rootCauseText(): String {
    // Walks from this throwable through each cause; `take` stops after 16 entries so a cycle ends,
    // and `last` picks the deepest one reached. A throwable with no cause yields itself.
    val root = generateSequence(this) { it.cause }.take(MAX_CAUSE_DEPTH).last()
    // Anonymous classes have no simple name, which is why the name falls back to "Error".
    val name = root::class.simpleName ?: "Error"
    val detail = root.message
        ?.takeIf { it.isNotBlank() }
        ?.let { WHITESPACE.replace(it, " ") }
    val text = if (detail == null) name else "$name: $detail"
    // For example, a 130-character text is cut to 97 characters plus "...", exactly 100 in total.
    return if (text.length <= MAX_DETAIL_LENGTH) text
    else text.take(MAX_DETAIL_LENGTH - ELLIPSIS.length) + ELLIPSIS
}

/** Replaces every non-ASCII character with `?`. */
internal fun String.asciiOnly(): String =
    map { if (it.code < ASCII_LIMIT) it else '?' }.joinToString("")
