/*
 * Checks SentryLogWrapper, which passes every record to its delegate and reports only some of them
 * to Sentry: errors that carry a throwable, and the UNEXPECTED_STATE tag. Sentry is started with a
 * local DSN, and beforeSend collects each event and drops it; closing Sentry after each test lets
 * the next init start over.
 */
package com.veltanix.logger.loggers

import com.veltanix.logger.LogRecord
import com.veltanix.logger.Logger
import io.sentry.SentryEvent
import io.sentry.kotlin.multiplatform.Sentry
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class SentryLogWrapperTest {

    private val events = mutableListOf<SentryEvent>()
    private val received = mutableListOf<LogRecord>()
    private val previousDelegate = Logger.delegate
    private val tag = SentryLogWrapperTest::class.java.name

    @BeforeTest
    fun initSentry() {
        // The real SDK on a localhost DSN; beforeSend keeps each event and drops it, so nothing is sent.
        Sentry.initWithPlatformOptions { options ->
            options.dsn = "http://key@localhost:9/1"
            options.isSendClientReports = false
            options.setBeforeSend { event, _ ->
                events += event
                // Returning null makes the SDK drop the event, so nothing goes over the network.
                null
            }
        }
        Logger.delegate = SentryLogWrapper { received += it }
    }

    @AfterTest
    fun restore() {
        Sentry.close()
        Logger.delegate = previousDelegate
        Logger.clearHistory()
    }

    @Test
    fun `forwards every record and reports errors with a throwable and unexpected states`() {
        val failure = IllegalStateException("boom")
        Logger.info("not reported")
        Logger.error("no throwable, not reported")
        Logger.custom("OTHER", "not reported")
        Logger.error("upload failed", failure)
        Logger.custom("UNEXPECTED_STATE", "queue empty")

        // All five records reach the delegate, but only the error with a throwable and the
        // unexpected state become events, and in that order.
        assertEquals(5, received.size)
        assertEquals(2, events.size)
        val (error, state) = events
        assertSame(failure, error.throwable)
        assertEquals(listOf(tag, "non_fatal"), listOf(error.getTag("location"), error.getTag("kind")))
        assertEquals("upload failed", error.getExtra("message"))
        // The unexpected state is sent as a message built from the tag, the calling class and the
        // text, while the error's message goes into an extra.
        assertEquals("[UNEXPECTED_STATE][$tag] queue empty", state.message?.formatted)
        assertEquals(listOf(tag, "logic_invariant_violation"), listOf(state.getTag("location"), state.getTag("kind")))
    }
}
