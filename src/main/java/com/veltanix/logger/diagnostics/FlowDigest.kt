/*
 * Records, for one multi-stage run, the outcome of each caller-supplied milestone and renders
 * those outcomes as a boxed multi-line summary, a retry headline or a one-line digest. Callers
 * report progress through pass, fail, note and skip, which only change the per-milestone record
 * and never throw or alter the caller's control flow. Every public member is synchronized on the
 * instance, so recording from one thread and rendering from another see a consistent state.
 * Attempt timing runs alongside whole-flow timing, and nextAttempt restarts only the attempt
 * clock.
 */
package com.veltanix.logger.diagnostics

import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * Per-run checkpoint ledger for work that runs through several stages.
 *
 * Each milestone records its own pass/fail/skip at its own call site, so nothing here changes
 * control flow; the class only turns the recorded outcomes into a boxed summary or a one-line
 * digest. The milestones are supplied by the caller.
 */
class FlowDigest<M : FlowDigest.Milestone>(
    private val flowName: String,
    milestones: List<M>,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    /**
     * The label is both printed in each summary row and used to size the label column.
     */
    interface Milestone {
        val label: String
    }

    /**
     * Each marker is six characters wide, so rows in the summary stay aligned whatever the status.
     */
    enum class Status(val marker: String) {
        PENDING("[----]"),
        PASSED("[PASS]"),
        FAILED("[FAIL]"),
        SKIPPED("[SKIP]"),
    }

    /**
     * Mutable record kept for one milestone. The failure count and failure times only ever grow,
     * so a later pass still keeps the failure history.
     */
    private class Mark {
        var status: Status = Status.PENDING
        var at: Duration? = null
        var note: String? = null
        var cause: String? = null
        var failures: Int = 0
        val failureTimes: MutableList<Duration> = mutableListOf()

        /**
         * All four fields are overwritten together, so a pass clears any earlier cause and
         * replaces the note, with null if none is given.
         */
        fun update(newStatus: Status, timestamp: Duration, note: String?, cause: String?) {
            this.status = newStatus
            this.at = timestamp
            this.note = note
            this.cause = cause
        }
    }

    // Time is tracked both for the whole flow and for the current attempt.
    private val start = timeSource.markNow()
    /**
     * Starts at 1 and changes only through nextAttempt.
     */
    var attempt: Int = 1
        private set
    private var attemptStart = start

    /**
     * Measured from construction, so it spans all attempts.
     */
    val totalElapsed: Duration @Synchronized get() = start.elapsedNow()

    val attemptElapsed: Duration @Synchronized get() = attemptStart.elapsedNow()

    val totalDurationMs: Long get() = totalElapsed.inWholeMilliseconds

    /**
     * Milestones that compare equal collapse into one entry. The map keeps the caller's order for
     * the summary rows, and any milestone not in the map is ignored by every recorder.
     */
    private val marks: Map<M, Mark> = milestones.associateWith { Mark() }
    /**
     * Is 0 when there are no milestones, so the label column then adds no padding.
     */
    private val labelWidth: Int = milestones.maxOfOrNull { it.label.length } ?: 0

    @Synchronized
    fun pass(milestone: M, note: String? = null) {
        // The timestamp stored below is measured from the flow start, not from the current
        // attempt.
        val mark = marks[milestone] ?: return
        // Only a PENDING or FAILED milestone moves to PASSED; a prior pass or skip stands.
        if (mark.status == Status.PENDING || mark.status == Status.FAILED) {
            mark.update(Status.PASSED, start.elapsedNow(), note, null)
        }
    }

    /** Records a failure. Never transitions SKIPPED back to FAILED: a milestone that was
     *  deliberately skipped must keep that reason. Every fail is also kept per-milestone (when it
     *  happened) so the summary can show when the failures occurred. */
    @Synchronized
    fun fail(milestone: M, cause: Throwable? = null, note: String? = null) {
        val mark = marks[milestone] ?: return
        // Repeated fails on a FAILED milestone still count, so a milestone that fails three times
        // shows failures = 3.
        if (mark.status == Status.SKIPPED) return
        val now = start.elapsedNow()
        mark.failures += 1
        mark.failureTimes += now
        mark.update(Status.FAILED, now, note, cause?.rootCauseText())
    }

    /**
     * Forwards with a null cause, so no continuation line is rendered for this failure.
     */
    @Synchronized
    fun fail(milestone: M, note: String) = fail(milestone, null, note)

    /** Annotates without changing status — for outcomes that are neither pass nor fail
     *  (e.g. "preserved intentionally, nothing to do"). No-op on a SKIPPED milestone, where
     *  the skip reason already owns the note slot. */
    @Synchronized
    fun note(milestone: M, note: String) {
        val mark = marks[milestone] ?: return
        if (mark.status == Status.SKIPPED) return
        mark.note = note
    }

    /** Only a genuinely PENDING milestone takes the skip: one already PASSED/FAILED
     *  ran and has its outcome recorded, and stamping it SKIPPED would rewrite a real
     *  failure into "didn't run". */
    @Synchronized
    fun skip(milestone: M, reason: String? = null) {
        val mark = marks[milestone] ?: return
        // A second skip on an already skipped milestone also returns here, so the first reason is
        // kept.
        if (mark.status != Status.PENDING) return
        mark.update(Status.SKIPPED, start.elapsedNow(), reason, null)
    }

    /** Skips every still-PENDING milestone — for paths that bail before reaching the
     *  remaining stages. A milestone with a reason is skipped; one without (null)
     *  is left PENDING, meaning "we lack the info to say anything honest about it".
     *  Non-pending milestones keep their recorded outcome either way (see [skip]). */
    @Synchronized
    fun skipPending(reason: (M) -> String?) {
        // One timestamp is shared by every milestone skipped in this call.
        val now = start.elapsedNow()
        marks.forEach { (milestone, mark) ->
            if (mark.status != Status.PENDING) return@forEach
            reason(milestone)?.let { mark.update(Status.SKIPPED, now, it, null) }
        }
    }

    /**
     * Reopens the flow for another attempt, keeping every milestone's outcome.
     */
    @Synchronized
    fun nextAttempt() {
        // Marks are not reset, so outcomes from earlier attempts carry into later summaries.
        attempt += 1
        attemptStart = timeSource.markNow()
    }

    /**
     * An unknown milestone reports PENDING rather than failing.
     */
    @Synchronized
    fun status(milestone: M): Status = marks[milestone]?.status ?: Status.PENDING

    /**
     * "Attempt N/M failed" headline for the retry loop, with the attempt and total elapsed time,
     * the cause's message when it has one, and optional recovery and preserved/pending lines.
     */
    @Synchronized
    fun retryHeadline(
        maxAttempts: Int,
        cause: Throwable?,
        recovery: String? = null,
        preserved: String? = null,
        pending: String? = null,
    ): String = buildString {
        // Reads attempt as it stands, so call this before nextAttempt for the number to name the
        // attempt that just failed.
        append("$flowName attempt $attempt/$maxAttempts failed in ${attemptElapsed.compact()} ")
        append("(total ${totalElapsed.compact()} elapsed)")

        val message = cause?.message?.takeIf { it.isNotBlank() }
        if (message != null) {
            append(": $message")
        }

        if (recovery != null) {
            // Only announces attempt + 1 and does not advance the counter itself.
            append("\n  -> Retrying attempt ${attempt + 1}/$maxAttempts | Recovery: $recovery")
        }

        if (preserved != null || pending != null) {
            // A missing side falls back to "none" for preserved and "all" for pending.
            append("\n  -> Preserved (skip): [${preserved ?: "none"}] | Pending (to upload): [${pending ?: "all"}]")
        }
    }

    @Synchronized
    fun summary(headline: String? = null, footerNote: String? = null): String {
        val out = StringBuilder()
        // The headline goes before the box, not in it.
        if (!headline.isNullOrBlank()) out.append(headline).append('\n')
        val top = "+-- [ $flowName ] "
        val elapsed = start.elapsedNow()
        // The per-attempt time is shown only after a retry.
        val attemptTag = if (attempt > 1) {
            "attempt $attempt, ${elapsed.compact()} elapsed " +
                "(+${attemptStart.elapsedNow().compact()} this attempt)"
        } else {
            "attempt 1, ${elapsed.compact()} elapsed"
        }
        val footerText = buildString {
            append(attemptTag)
            if (footerNote != null) append(", $footerNote")
        }
        val bot = "+-- $footerText "
        // Render every milestone first so the box can size to the widest line rather
        // than to an estimate.
        val rows = marks.map { (milestone, mark) -> renderLine(milestone.label, mark) }
        val bodyWidth = rows.flatMap { it.lines() }.maxOfOrNull { it.length } ?: 0
        // Never below the header/footer text length: attemptTag grows with the attempt
        // number and can push `bot` past the box, so the frame must grow with it.
        val targetWidth = minOf(MAX_FRAME_WIDTH, maxOf(MIN_FRAME_WIDTH, labelWidth + 35, top.length + 4, bot.length + 4, bodyWidth))
        out.append(top.padEnd(targetWidth, '-')).append('\n')
        rows.forEach { out.append(it).append('\n') }
        out.append(bot.padEnd(targetWidth, '-'))
        return out.toString().asciiOnly()
    }

    @Synchronized
    fun oneLine(): String {
        val out = StringBuilder()
        // Only statuses that occur get a count, and Status.entries fixes their order: pending,
        // passed, failed, skipped.
        val statusCounts = marks.values.groupingBy { it.status }.eachCount()
        val statusStr = Status.entries.mapNotNull { status ->
            statusCounts[status]?.let { "$it ${status.name.lowercase()}" }
        }.joinToString(", ")

        out.append("$flowName: ")
        // Reached only when the milestone list is empty.
        out.append(statusStr.ifEmpty { "no milestones" })
        out.append(" in ${totalElapsed.compact()}")
        if (attempt > 1) {
            out.append(" (attempt $attempt)")
        }
        return out.toString().asciiOnly()
    }

    private fun renderLine(label: String, mark: Mark): String {
        val out = StringBuilder()
        // PENDING and SKIPPED rows get a blank timing column, and the skip time is never shown.
        val timingPart = when (mark.status) {
            Status.PENDING, Status.SKIPPED -> null
            Status.PASSED, Status.FAILED -> mark.at?.let { "t+${it.compact()}" }
        }
        val failPart = failureTag(mark)

        val parts = listOfNotNull(mark.note, failPart)
        val notesStr = parts.joinToString(" ")

        // timing column is padded to 7 characters
        val timingCol = (timingPart ?: "").padEnd(TIME_WIDTH)

        // The trimEnd call removes trailing padding when a row has no notes.
        out.append("|  ${mark.status.marker} ${label.padEnd(labelWidth)}   $timingCol   $notesStr".trimEnd())

        if (mark.status == Status.FAILED && mark.cause != null) {
            // The failure cause goes on its own indented continuation line.
            out.append('\n')
            out.append("|         -> ${mark.cause}")
        }
        return out.toString()
    }

    private fun failureTag(mark: Mark): String? {
        // A single failure is already shown by the FAIL marker and timing column, so the tag
        // appears only from the second failure on.
        if (mark.failures <= 1) return null
        // A milestone that later passed shows xN instead, for example "(x2: t+1s, t+3s)".
        val label = if (mark.status == Status.FAILED) "failed ${mark.failures}x" else "x${mark.failures}"
        val recent = mark.failureTimes.takeLast(MAX_FAILURE_TIMES)
        // With 6 failures, the last 4 times are listed behind a leading "..., " marker.
        val prefix = if (recent.size < mark.failureTimes.size) "..., " else ""
        return "($label: $prefix${recent.joinToString(", ") { "t+${it.compact()}" }})"
    }

}

/*
 * Holds the shared limits and text helpers used by flow digests. A builder turns plain step names
 * into `NamedMilestone` values for a `FlowDigest`, `compact` renders durations, and
 * `rootCauseText` reduces a throwable's cause chain to one bounded line. `asciiOnly` replaces
 * non-ASCII characters.
 */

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
