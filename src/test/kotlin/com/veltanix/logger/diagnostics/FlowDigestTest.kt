/*
 * Checks FlowDigest, which records per-milestone results of a multi-step flow across retry
 * attempts and renders them as a framed summary, a one-line digest and a retry headline. A
 * TestTimeSource is passed in, so each "time +=" step sets the exact offsets that the expected
 * text shows.
 */
package com.veltanix.logger.diagnostics

import com.veltanix.logger.diagnostics.FlowDigest.Status.PASSED
import com.veltanix.logger.diagnostics.FlowDigest.Status.PENDING
import com.veltanix.logger.diagnostics.FlowDigest.Status.SKIPPED
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TestTimeSource

class FlowDigestTest {

    private val time = TestTimeSource()
    private val connect = NamedMilestone("connect")
    private val transfer = NamedMilestone("transfer")
    private val verify = NamedMilestone("verify")
    private val cleanup = NamedMilestone("cleanup")

    /**
     * The four names fix the row order in the summary, and the digest's clock starts when it is
     * built.
     */
    private fun upload() = FlowDigest("Upload", listOf("connect", "transfer", "verify", "cleanup"), time)

    @Test
    fun `records a retried flow and renders summary, one line and retry headline`() {
        val digest = upload()
        time += 1500.milliseconds
        digest.pass(connect, "fast")
        time += 500.milliseconds
        digest.fail(transfer, "timeout")
        time += 1.seconds
        digest.fail(transfer, IOException("write failed", IllegalStateException("socket\n   closed")))
        digest.note(verify, "checked by host")
        digest.skip(cleanup, "nothing to clean")

        // The attempt began at t+0 and it is now t+3.0s, so the attempt time and the total time
        // are both 3.0s; the message comes from the exception passed here, not from the recorded
        // one.
        assertEquals(
            "Upload attempt 1/3 failed in 3.0s (total 3.0s elapsed): write failed\n" +
                "  -> Retrying attempt 2/3 | Recovery: reconnect",
            digest.retryHeadline(3, IOException("write failed"), recovery = "reconnect"),
        )
        // nextAttempt restarts the attempt clock: two seconds later the footer shows 5.0s in total
        // but +2.0s for this attempt.
        digest.nextAttempt()
        time += 2.seconds

        assertEquals(FlowDigest.Status.FAILED, digest.status(transfer))
        // A note leaves verify pending, so each of the four statuses counts once.
        assertEquals("Upload: 1 pending, 1 passed, 1 failed, 1 skipped in 5.0s (attempt 2)", digest.oneLine())
        // transfer failed twice, at t+2.0s and t+3.0s; its row shows the latest time, and below it
        // the innermost cause with the newline and spaces collapsed to one space.
        assertEquals(
            listOf(
                "+-- [ Upload ] ".padEnd(76, '-'),
                "|  [PASS] connect    t+1.5s    fast",
                "|  [FAIL] transfer   t+3.0s    (failed 2x: t+2.0s, t+3.0s)",
                "|         -> IllegalStateException: socket closed",
                "|  [----] verify               checked by host",
                "|  [SKIP] cleanup              nothing to clean",
                "+-- attempt 2, 5.0s elapsed (+2.0s this attempt), done ".padEnd(76, '-'),
            ).joinToString("\n"),
            digest.summary(footerNote = "done"),
        )
    }

    @Test
    fun `a recorded pass, failure or skip is kept against later skips, failures and notes`() {
        val digest = upload()
        digest.pass(connect, "up")
        digest.skip(connect, "late")
        digest.fail(transfer, "x")
        digest.pass(transfer)
        digest.skip(verify, "first")
        digest.skip(verify, "second")
        digest.fail(verify, "ignored")
        digest.pass(verify)
        digest.note(verify, "ignored")
        digest.skipPending { if (it == cleanup) null else "bail" }

        val statuses = listOf(connect, transfer, verify, cleanup, NamedMilestone("unknown")).map(digest::status)
        assertEquals(listOf(PASSED, PASSED, SKIPPED, PENDING, PENDING), statuses)
        assertEquals("|  [SKIP] verify               first", digest.summary().lines()[3])
        digest.skipPending { "bail" }
        assertEquals(SKIPPED, digest.status(cleanup))
    }

    @Test
    fun `the failure tag keeps the last four failure times, also after a pass`() {
        val digest = upload()
        repeat(6) {
            time += 1.seconds
            digest.fail(transfer)
        }
        val times = "..., t+3.0s, t+4.0s, t+5.0s, t+6.0s"
        assertEquals("|  [FAIL] transfer   t+6.0s    (failed 6x: $times)", digest.summary().lines()[2])
        time += 1.seconds
        digest.pass(transfer)
        assertEquals("|  [PASS] transfer   t+7.0s    (x6: $times)", digest.summary().lines()[2])
    }

    @Test
    fun `summary frame fits the widest row within 76 to 120 columns, in ASCII`() {
        val digest = upload()
        digest.note(connect, "na\u00efve")
        digest.fail(transfer, RuntimeException("wrap", object : Exception("a \t\n b" + "c".repeat(200)) {}))
        val lines = digest.summary().lines()
        assertEquals("|  [----] connect              na?ve", lines[1])
        assertEquals("|         -> Error: a b" + "c".repeat(87) + "...", lines[3])
        assertEquals(113, lines.first().length)

        val wide = FlowDigest("Wide", listOf("x".repeat(100)), time).summary().lines()
        assertEquals(listOf(120, 120), listOf(wide.first().length, wide.last().length))
    }

    @Test
    fun `retry headline without a message or recovery, and one-line digest without milestones`() {
        val digest = upload()
        assertEquals(
            "Upload attempt 1/2 failed in 0ms (total 0ms elapsed)\n  -> Preserved (skip): [a] | Pending (to upload): [all]",
            digest.retryHeadline(2, IOException(" "), preserved = "a"),
        )
        assertEquals(
            "Upload attempt 1/2 failed in 0ms (total 0ms elapsed)\n  -> Preserved (skip): [none] | Pending (to upload): [b]",
            digest.retryHeadline(2, null, pending = "b"),
        )
        assertEquals("Empty: no milestones in 0ms", FlowDigest("Empty", emptyList(), time).oneLine())
    }
}
