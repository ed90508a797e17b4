package com.veltanix.logger.diagnostics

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

        assertEquals(
            "Upload attempt 1/3 failed in 3.0s (total 3.0s elapsed): write failed\n" +
                "  -> Retrying attempt 2/3 | Recovery: reconnect",
            digest.retryHeadline(3, IOException("write failed"), recovery = "reconnect"),
        )
        digest.nextAttempt()
        time += 2.seconds

        assertEquals(FlowDigest.Status.FAILED, digest.status(transfer))
        assertEquals("Upload: 1 pending, 1 passed, 1 failed, 1 skipped in 5.0s (attempt 2)", digest.oneLine())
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
}
