/*
 * Checks how PrintOnConsoleLogger lays out a record: time, ANSI-colored level, message, a gray
 * separator and the caller, plus a red stack trace for errors. printedLine fixes a UTC HH:mm:ss
 * format and a known instant, so lines can be compared exactly. restore resets every setting a
 * test changes on the shared object.
 */
package com.veltanix.logger.loggers

import com.veltanix.logger.CallerInfo
import com.veltanix.logger.LogLevel
import com.veltanix.logger.LogRecord
import com.veltanix.logger.Logger
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PrintOnConsoleLoggerTest {

    private val originalOut = System.out
    private val printed = ByteArrayOutputStream()
    private val previousDelegate = Logger.delegate
    private val previousTimeFormat = PrintOnConsoleLogger.timeFormat
    private val helper = CallerInfo("com.app.Helper", "Helper", "run", "Main.kt", 7)

    @BeforeTest
    fun capture() {
        System.setOut(PrintStream(printed, true))
    }

    @AfterTest
    fun restore() {
        System.setOut(originalOut)
        Logger.delegate = previousDelegate
        Logger.clearHistory()
        PrintOnConsoleLogger.timeFormat = previousTimeFormat
        PrintOnConsoleLogger.customTagColors = emptyMap()
        PrintOnConsoleLogger.useStackFrameStyle = true
    }

    private fun printedLine(level: LogLevel, caller: CallerInfo = helper, throwable: Throwable? = null): String {
        printed.reset()
        PrintOnConsoleLogger.timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC)
        PrintOnConsoleLogger.log(LogRecord(Instant.parse("2026-01-02T03:04:05Z"), level, "msg", caller, throwable))
        return printed.toString()
    }

    /**
     * The caller text starts right after the reset code that ends the gray separator.
     */
    private fun where(caller: CallerInfo): String = printedLine(LogLevel.INFO, caller).substringAfter("|- \u001B[0m").trimEnd()

    @Test
    fun `prints a Logger record with its time, coloured level, message and caller frame`() {
        Logger.delegate = PrintOnConsoleLogger
        // stackTrace[0] is this line, so one more is the Logger.info line that the printed frame
        // must name.
        val line = Exception().stackTrace[0].lineNumber + 1
        Logger.info("hello")

        val frame = "at PrintOnConsoleLoggerTest.prints a Logger record with its time, coloured level, message and caller frame" +
            "(PrintOnConsoleLoggerTest.kt:$line)"
        val text = printed.toString()
        // With the format that was active before, the time has six fractional digits and is
        // followed by a space.
        assertTrue(Regex("""\d\d:\d\d:\d\d\.\d{6} """).matchesAt(text, 0), text)
        assertEquals("\u001B[32m[INFO]\u001B[0m hello \u001B[90m|- \u001B[0m$frame\n", text.substringAfter(' '))
    }

    @Test
    fun `an error colours its message and stack trace red`() {
        val failure = IllegalStateException("boom")
        // For an error both the message and the whole stack trace are wrapped in red and reset.
        assertEquals(
            "03:04:05 \u001B[31m[ERROR]\u001B[0m \u001B[31mmsg\u001B[0m \u001B[90m|- \u001B[0mat Helper.run(Main.kt:7)\n" +
                "\u001B[31m${failure.stackTraceToString()}\u001B[0m",
            printedLine(LogLevel.ERROR, throwable = failure),
        )
    }

    @Test
    fun `level colours, custom tag colours and PURPLE for an unlisted tag`() {
        PrintOnConsoleLogger.customTagColors = mapOf("AUTH" to AnsiColor.CYAN)
        val colours = listOf(LogLevel.DEBUG, LogLevel.WARNING, LogLevel.CUSTOM("AUTH"), LogLevel.CUSTOM("PERF"))
            .map { printedLine(it).substringAfter("05 ").substringBefore("[${it.name}]") }
        // DEBUG is cyan and WARNING yellow, AUTH takes its mapped cyan, and the unlisted PERF
        // falls back to purple.
        assertEquals(listOf("\u001B[36m", "\u001B[33m", "\u001B[36m", "\u001B[35m"), colours)
    }

    @Test
    fun `the caller prints as a location without the stack frame style, and as the class name without a location`() {
        // Without the frame style the caller prints as the simple name and location, or only the
        // location when the simple name equals the file's base name. A null file name gives the
        // full class name.
        PrintOnConsoleLogger.useStackFrameStyle = false
        assertEquals("Helper (Main.kt:7)", where(helper))
        assertEquals("(Main.kt:7)", where(helper.copy(simpleName = "Main")))
        assertEquals("com.app.Helper", where(helper.copy(fileName = null)))

        PrintOnConsoleLogger.useStackFrameStyle = true
        // In frame style, a missing line number also falls back to the full class name.
        assertEquals("com.app.Helper", where(helper.copy(lineNumber = -1)))
    }
}
