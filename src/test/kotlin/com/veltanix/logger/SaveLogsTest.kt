/*
 * Checks that saveLogsWithAlsoStdOut writes each record, its stack trace and the captured console
 * output to a file, and checks the StdCapture ring buffer. Each test redirects System.out and
 * System.err to byte sinks and then installs the capture. restore undoes this in reverse order: it
 * uninstalls, clears the buffer, restores the real streams and clears the Logger history.
 */
package com.veltanix.logger

import com.veltanix.logger.loggers.StdCapture
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SaveLogsTest {

    private val originalOut = System.out
    private val originalErr = System.err
    private val realOut = ByteArrayOutputStream()
    private val realErr = ByteArrayOutputStream()
    private val sinkOut = PrintStream(realOut, true)
    private val sinkErr = PrintStream(realErr, true)

    @BeforeTest
    fun capture() {
        System.setOut(sinkOut)
        System.setErr(sinkErr)
        // Installing after the redirect makes the capture copy into the sinks, which is why
        // realOut and realErr still receive the printed text.
        StdCapture.install()
    }

    @AfterTest
    fun restore() {
        StdCapture.uninstall()
        StdCapture.clear()
        System.setOut(originalOut)
        System.setErr(originalErr)
        Logger.clearHistory()
    }

    @Test
    fun `saves each record, its stack trace and the captured stdout and stderr`() {
        println("to stdout")
        System.err.println("to stderr")
        Logger.info("saved")
        Logger.error("failed", IllegalStateException("boom"))
        val dir = Files.createTempDirectory("logs").toFile()

        val text = Logger.saveLogsWithAlsoStdOut(dir.path).readText()
        dir.deleteRecursively()
        val lines = text.lines()

        val location = Regex("""\[[-\d: .]+]\[(\w+)]\[com\.veltanix\.logger\.SaveLogsTest \(SaveLogsTest\.kt:\d+\)] (\w+)""")
        assertEquals(listOf("INFO", "saved"), location.matchEntire(lines[0])!!.groupValues.drop(1))
        assertEquals(listOf("ERROR", "failed"), location.matchEntire(lines[1])!!.groupValues.drop(1))
        assertEquals("java.lang.IllegalStateException: boom", lines[2])
        // After the last record the file has two blank lines, a capture header, the stdout and
        // stderr text in the order they were written, and a blank line.
        assertTrue(text.endsWith(")\n\n\n--- Stdout/Stderr Capture ---\nto stdout\nto stderr\n\n"), text)
        assertEquals("to stdout\n", realOut.toString())
        assertEquals("to stderr\n", realErr.toString())

        // Uninstalling has to hand back the exact streams that were in place at install time, and
        // it stops further capture while keeping the earlier bytes.
        StdCapture.uninstall()
        assertFalse(StdCapture.isInstalled)
        assertSame(sinkOut, System.out)
        assertSame(sinkErr, System.err)
        println("after uninstall")
        assertEquals("to stdout\nto stderr\n", StdCapture.getCaptured())
    }

    @Test
    fun `once full, the ring buffer keeps the newest bytes`() {
        System.out.write("old".toByteArray())
        System.out.write(ByteArray(300_000) { if (it < 100_000) 'x'.code.toByte() else 'y'.code.toByte() })
        System.out.write('z'.code)

        // 300,004 bytes are written and 262,144 are kept, so "old" and the first 37,857 x bytes
        // are overwritten.
        val captured = StdCapture.getCaptured()
        // Compared as a Boolean so that a failure does not print a quarter of a megabyte.
        assertTrue(captured == "x".repeat(62_143) + "y".repeat(200_000) + "z", "captured ${captured.length} chars")
    }
}
