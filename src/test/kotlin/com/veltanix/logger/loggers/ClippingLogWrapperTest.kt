/*
 * Checks that ClippingLogWrapper shortens a record's message when its policy returns a limit for
 * that record and passes it on unchanged when the policy returns null.
 */
package com.veltanix.logger.loggers

import com.veltanix.logger.LogLevel
import com.veltanix.logger.LogRecord
import com.veltanix.logger.Logger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class ClippingLogWrapperTest {

    private val previousDelegate = Logger.delegate

    @AfterTest
    fun restore() {
        Logger.delegate = previousDelegate
        Logger.clearHistory()
    }

    @Test
    fun `cuts a message past the policy's limit and ends it with an ellipsis`() {
        val received = mutableListOf<LogRecord>()
        // The policy returns 5 for DEBUG and null otherwise, so "1234567" becomes five characters
        // plus an ellipsis while an exact-length message passes as is.
        Logger.delegate = ClippingLogWrapper({ received += it }) { if (it.level == LogLevel.DEBUG) 5 else null }

        Logger.debug("1234567")
        Logger.debug("12345")
        Logger.info("1234567")

        assertEquals(listOf("12345\u2026", "12345", "1234567"), received.map { it.message })
    }
}
