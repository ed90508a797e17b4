/*
 * Checks FilteringLogWrapper, which decides per record whether to forward it based on class and
 * package allow and exclude lists, enabled and disabled levels and custom tags, and global
 * switches. The wrapper is a field, so every test starts with a fresh one, and the Logger delegate
 * is restored afterwards because Logger is shared.
 */
package com.veltanix.logger.loggers

import com.veltanix.logger.CallerInfo
import com.veltanix.logger.LogLevel
import com.veltanix.logger.LogRecord
import com.veltanix.logger.Logger
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FilteringLogWrapperTest {

    private val received = mutableListOf<LogRecord>()
    private val filter = FilteringLogWrapper { received += it }
    private val previousDelegate = Logger.delegate
    private val here = FilteringLogWrapperTest::class.java.name

    @BeforeTest
    fun route() {
        Logger.delegate = filter
    }

    @AfterTest
    fun restore() {
        Logger.delegate = previousDelegate
        Logger.clearHistory()
    }

    /** Sends a record from [className] straight to the wrapper and tells whether it was forwarded. */
    private fun passes(className: String, level: LogLevel = LogLevel.INFO): Boolean {
        received.clear()
        filter.log(LogRecord(0L, level, "m", CallerInfo(className, className.substringAfterLast('.'), null, null, -1)))
        return received.isNotEmpty()
    }

    private fun loggedLevels(block: () -> Unit): List<String> {
        received.clear()
        block()
        return received.map { it.level.name }
    }

    @Test
    fun `filters Logger records by class, package, level, custom tag and switches`() {
        // The allowed package covers this test class; DEBUG and the PERF tag are turned off, and
        // with the stack-trace switch off the forwarded error loses its throwable.
        filter.allowPackage("com.veltanix.logger.loggers")
        filter.disableLevels(LogLevel.DEBUG, LogLevel.CUSTOM("PERF"))
        filter.enableThrowableStackTrace = false
        val levels = loggedLevels {
            Logger.debug("dropped")
            Logger.info("kept")
            Logger.custom("PERF", "dropped")
            Logger.custom("AUTH", "kept")
            Logger.error("kept", IllegalStateException("boom"))
        }
        assertEquals(listOf("INFO", "AUTH", "ERROR"), levels)
        assertNull(received.last().throwable)

        // The class exclusion removes records from this class even though its package is still
        // allowed.
        filter.excludeClass(here)
        assertEquals(emptyList(), loggedLevels { Logger.warn("dropped") })

        filter.clearFilters()
        filter.allowClass(here)
        assertEquals(listOf("DEBUG"), loggedLevels { Logger.debug("kept") })

        // A package exclusion beats the exact class allow set just before.
        filter.excludePackage("com.veltanix")
        assertEquals(emptyList(), loggedLevels { Logger.warn("dropped") })

        filter.clearFilters()
        // The global switch drops everything, even errors.
        filter.enableLogs = false
        assertEquals(emptyList(), loggedLevels { Logger.error("dropped") })
    }

    @Test
    fun `exclusions win over allows, and the class and package allows are OR'd`() {
        // A class allow matches the exact name only, so MainHelper fails even though it starts
        // with Main. The class and package allows are alternatives.
        filter.allowClass("com.app.Main")
        filter.allowPackage("com.lib")
        assertTrue(passes("com.app.Main"))
        assertTrue(passes("com.lib.Util"))
        assertFalse(passes("com.app.MainHelper"))

        filter.excludePackage("com.app")
        assertFalse(passes("com.app.Main"))
    }

    @Test
    fun `custom tags - an enabled list blocks the rest, and a disabled tag wins`() {
        // Enabling only a custom tag blocks every other custom tag and also the built-in INFO
        // level.
        filter.enableLevels(LogLevel.CUSTOM("PERF"))
        assertTrue(passes("a.B", LogLevel.CUSTOM("PERF")))
        assertFalse(passes("a.B", LogLevel.CUSTOM("AUTH")))
        assertFalse(passes("a.B", LogLevel.INFO))

        // enableCustomTags adds to the enabled list and does not replace it.
        filter.enableCustomTags("AUTH")
        assertTrue(passes("a.B", LogLevel.CUSTOM("PERF")))
        assertTrue(passes("a.B", LogLevel.CUSTOM("AUTH")))

        // A disabled tag is rejected even while it is in the enabled list.
        filter.disableCustomTags("PERF")
        assertFalse(passes("a.B", LogLevel.CUSTOM("PERF")))

        filter.enableLevels(LogLevel.ERROR)
        assertTrue(passes("a.B", LogLevel.CUSTOM("AUTH")))
    }

    @Test
    fun `enabling one custom tag on a fresh wrapper keeps the other tags enabled`() {
        // Unlike enableLevels, addEnabledLevels on a fresh wrapper does not start a tag list, so
        // AUTH still passes.
        filter.addEnabledLevels(LogLevel.CUSTOM("PERF"))
        assertEquals(listOf("PERF", "AUTH"), loggedLevels {
            Logger.custom("PERF", "kept")
            Logger.custom("AUTH", "login")
        })
    }

    @Test
    fun `enableLevels re-enables a custom tag that was disabled`() {
        filter.disableLevels(LogLevel.WARNING, LogLevel.CUSTOM("PERF"))
        filter.enableLevels(LogLevel.WARNING, LogLevel.CUSTOM("PERF"))
        assertEquals(listOf("WARNING", "PERF"), loggedLevels {
            Logger.warn("kept")
            Logger.custom("PERF", "x")
        })
    }

    @Test
    fun `warns when a package is passed as a class and a class as a package`() {
        val original = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            filter.allowClass("com.myapp.debug")
            filter.excludePackage("com.myapp.Main")
            filter.allowClass("com.myapp.Main")
        } finally {
            System.setOut(original)
        }
        assertEquals(
            "[FilteringLogger] ⚠️ 'com.myapp.debug' looks like a package — did you mean allowPackage(...) instead of allowClass(...)?\n" +
                "[FilteringLogger] ⚠️ 'com.myapp.Main' looks like a class — did you mean excludeClass(...) instead of excludePackage(...)?\n",
            printed.toString(),
        )
    }
}
