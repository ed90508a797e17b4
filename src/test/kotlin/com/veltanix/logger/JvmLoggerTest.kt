/*
 * Checks that getDefaultLogDir picks a per-OS folder under the user's home and creates it on disk.
 * Each call to logDirOn fakes user.home and os.name, so restore must put both system properties
 * back and delete the temporary home, or later tests in the same JVM would see the fake values.
 */
package com.veltanix.logger

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JvmLoggerTest {

    private val home = Files.createTempDirectory("home").toFile()
    private val previousHome = System.getProperty("user.home")
    private val previousOs = System.getProperty("os.name")

    @AfterTest
    fun restore() {
        System.setProperty("user.home", previousHome)
        System.setProperty("os.name", previousOs)
        home.deleteRecursively()
    }

    private fun logDirOn(os: String): File {
        System.setProperty("user.home", home.path)
        System.setProperty("os.name", os)
        return getDefaultLogDir("MyApp")
    }

    @Test
    fun `creates the log folder under the home of Linux and macOS`() {
        val linux = logDirOn("Linux")
        // On Linux the app name is lowercased under a dot folder, while on macOS it is kept as
        // given under Library/Logs.
        assertEquals(File(home, ".myapp/logs"), linux)
        assertTrue(linux.isDirectory)

        val mac = logDirOn("Mac OS X")
        assertEquals(File(home, "Library/Logs/MyApp"), mac)
        assertTrue(mac.isDirectory)
    }
}
