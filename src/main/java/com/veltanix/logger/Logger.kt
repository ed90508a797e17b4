/*
 * Builds a timestamped LogRecord with its resolved caller for each logging call, keeps the newest
 * records in a lock-guarded bounded history, and forwards each record to an optional delegate.
 * Saving takes a snapshot of that history and writes one formatted line per record, any stack
 * trace, then the captured stdout/stderr text.
 */
package com.veltanix.logger

import com.veltanix.logger.loggers.StdCapture
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object Logger {

    private const val MAX_HISTORY = 500
    private const val DEFAULT_LOG_FILE_NAME = "phaseManagerLastBehaviorLogs.txt"

    private val historyLock = Any()
    private val history_ = ArrayDeque<LogRecord>(MAX_HISTORY)

    var delegate: PhaseLogger? = null

    var fileTimestampFormat: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS")
        .withZone(ZoneId.systemDefault())

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads keep
     * logging.
     */
    val history: List<LogRecord>
        get() = synchronized(historyLock) {
            history_.toList()
        }

    fun clearHistory() = synchronized(historyLock) {
        history_.clear()
    }

    fun debug(message: String) = log(LogLevel.DEBUG, message)

    fun info(message: String) = log(LogLevel.INFO, message)

    fun warn(message: String) = log(LogLevel.WARNING, message)

    fun error(message: String, throwable: Throwable? = null) =
        log(LogLevel.ERROR, message, throwable)

    fun custom(customTag: String, message: String) =
        log(LogLevel.CUSTOM(customTag), message)

    private fun log(level: LogLevel, message: String, throwable: Throwable? = null) {
        val record = LogRecord(
            timestamp = Instant.now(),
            level = level,
            message = message,
            caller = CallerResolver.resolve(),
            throwable = throwable,
        )

        // Keep only the most recent MAX_HISTORY records
        synchronized(historyLock) {
            history_ += record
            // Adding the 501st record makes the size 501, so the oldest record is dropped and 500
            // remain.
            if (history_.size > MAX_HISTORY) {
                history_.removeFirst()
            }
        }

        // The delegate is called after the lock is released, so a slow delegate doesn't hold up
        // other threads' history updates.
        delegate?.log(record)
    }

    fun saveLogsWithAlsoStdOut(
        dir: String,
        fileName: String = DEFAULT_LOG_FILE_NAME
    ): File {
        val file = File(dir, fileName)
        val records = history
        val capturedStdout = StdCapture.getCaptured()

        // bufferedWriter replaces any existing file content, and use closes the writer even if a
        // write fails.
        file.bufferedWriter().use { out ->
            records.forEach { record ->
                out.appendLine(formatForFile(record))
                record.throwable?.let { throwable ->
                    out.appendLine(throwable.stackTraceToString())
                }
            }
            out.appendLine("\n--- Stdout/Stderr Capture ---")
            out.appendLine(capturedStdout)
        }
        return file
    }

    private fun formatForFile(record: LogRecord): String {
        val ts = fileTimestampFormat.format(record.timestamp)
        // A null location gives an empty suffix, producing a line such as [ts][level][tag]
        // message.
        val loc = record.caller.location?.let { location -> " $location" } ?: ""
        return "[$ts][${record.level}][${record.tag}$loc] ${record.message}"
    }
}
