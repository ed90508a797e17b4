/*
 * Checks the Logger front end, which turns each call into a LogRecord, hands it to the delegate,
 * keeps it in a bounded history and attaches a caller resolved from the stack. Logger is a shared
 * singleton, so each test routes records into a list and afterwards restores the earlier delegate
 * and clears the history.
 */
package com.veltanix.logger

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class LoggerTest {

    private val received = mutableListOf<LogRecord>()
    private val previousDelegate = Logger.delegate

    @BeforeTest
    fun route() {
        Logger.delegate = PhaseLogger { received += it }
    }

    @AfterTest
    fun restore() {
        Logger.delegate = previousDelegate
        Logger.clearHistory()
    }

    @Test
    fun `every call reaches the delegate with its level, message, throwable and caller`() {
        val failure = IllegalStateException("boom")
        // Exception().stackTrace[0] is this very line, so adding one gives the line of the debug
        // call below, which the resolved caller must report.
        val line = Exception().stackTrace[0].lineNumber + 1
        Logger.debug("d")
        Logger.info("i")
        Logger.warn("w")
        Logger.error("e", failure)
        Logger.custom("AUTH", "c")
        42.log()

        assertEquals(
            listOf("DEBUG d", "INFO i", "WARNING w", "ERROR e", "AUTH c", "DEBUG 42"),
            received.map { "${it.level} ${it.message}" },
        )
        assertSame(failure, received[3].throwable)
        val method = "every call reaches the delegate with its level, message, throwable and caller"
        assertEquals(
            CallerInfo("com.veltanix.logger.LoggerTest", "LoggerTest", method, "LoggerTest.kt", line),
            received[0].caller,
        )
        // The 42.log() call sits five lines below the debug call, and its record takes the calling
        // class name as its tag.
        assertEquals(line + 5, received[5].caller.lineNumber)
        assertEquals("com.veltanix.logger.LoggerTest", received[5].tag)
        assertEquals(received, Logger.history)
    }

    @Test
    fun `history keeps the newest 500 records until cleared`() {
        // 501 records numbered 0 to 500 overflow the 500-record history by one, so only the
        // oldest, "0", is evicted.
        repeat(501) { Logger.info("$it") }
        assertEquals((1..500).map { "$it" }, Logger.history.map { it.message })

        Logger.clearHistory()
        assertEquals(emptyList(), Logger.history)
    }

    @Test
    fun `describe demangles nested classes, file classes and method suffixes`() {
        assertEquals(
            CallerInfo("com.a.Outer", "Outer", "invoke", "Outer.kt", 3),
            CallerResolver.describe("com.a.Outer\$Inner\$1", "Outer.kt", 3, "invoke\$lambda\$1"),
        )
        assertEquals("com.a.Main", CallerResolver.describe("com.a.MainKt", "Main.kt", 1).className)
        // The Kt suffix is dropped only when the file name matches, so WalkKt in Other.kt keeps
        // its full name.
        assertEquals("com.a.WalkKt", CallerResolver.describe("com.a.WalkKt", "Other.kt", 1).className)
        assertEquals("Main", CallerResolver.describe("Main\$1", null, -1).className)
        assertEquals("foo", CallerResolver.describe("A", "A.kt", 1, "foo-123abc").methodName)
        assertEquals("-foo", CallerResolver.describe("A", "A.kt", 1, "-foo").methodName)
    }
}
