/*
 * A short runnable example that wires the library the way an application does: console output
 * through the filtering, clipping and Sentry wrappers, a flow digest with a telemetry note, and the
 * saved log file. Run it with `mvn -B -q test-compile exec:exec`; set SENTRY_DSN to report to Sentry.
 */
package com.veltanix.logger.example

import com.veltanix.logger.LogLevel
import com.veltanix.logger.Logger
import com.veltanix.logger.diagnostics.FlowDigest
import com.veltanix.logger.diagnostics.NamedMilestone
import com.veltanix.logger.diagnostics.formatExternalStorageNote
import com.veltanix.logger.getDefaultLogDir
import com.veltanix.logger.loggers.ClippingLogWrapper
import com.veltanix.logger.loggers.FilteringLogWrapper
import com.veltanix.logger.loggers.MessageClipPolicy
import com.veltanix.logger.loggers.PrintOnConsoleLogger
import com.veltanix.logger.loggers.SentryLogWrapper
import com.veltanix.logger.loggers.StdCapture
import io.sentry.kotlin.multiplatform.Sentry
import java.io.IOException

fun main() {
    StdCapture.install()
    // Without SENTRY_DSN the DSN is empty and Sentry stays off; the wrapper still forwards every record.
    Sentry.init { options -> options.dsn = System.getenv("SENTRY_DSN").orEmpty() }

    val policy = MessageClipPolicy { record -> if (record.level == LogLevel.DEBUG) 40 else null }
    Logger.delegate = SentryLogWrapper(ClippingLogWrapper(FilteringLogWrapper(PrintOnConsoleLogger), policy))

    Logger.debug("A debug message that is long enough to be clipped by the policy")
    Logger.info("Service started")
    Logger.warn("Disk almost full")
    Logger.custom("AUTH", "User signed in")
    Logger.error("Upload failed", IOException("connection reset"))

    val digest = FlowDigest("Sync", listOf("connect", "upload", "verify"))
    digest.pass(NamedMilestone("connect"))
    digest.fail(NamedMilestone("upload"), IOException("connection reset"))
    digest.skipPending { "upload failed" }
    println(digest.summary())
    println(formatExternalStorageNote(rawBytes = 118_784, compressedBytes = 71_270, chunkCount = 3))

    val file = Logger.saveLogsWithAlsoStdOut(getDefaultLogDir("VeltanixExample").path)
    println("Saved logs to ${file.absolutePath}")
}
