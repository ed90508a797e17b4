/*
 * Prints each record to standard output as one ANSI-colored line built by `render`. The line holds
 * the time, the level in its color, the message, and the caller location from `where`. A stack
 * trace, when present, follows on its own. The time format, the custom tag colors and the location
 * style are mutable settings that are read again on every call.
 */
package com.veltanix.logger.loggers

import com.veltanix.logger.LogLevel
import com.veltanix.logger.LogRecord
import com.veltanix.logger.PhaseLogger
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * A simple console logger that prints timestamped, color-coded log lines.
 */
object PrintOnConsoleLogger : PhaseLogger {

    /**
     * Shows microseconds, and the zone is set to the system default so that timestamps are
     * formatted in local time.
     */
    var timeFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS")
            .withZone(ZoneId.systemDefault())

    /**
     * ANSI reset sequence, appended after each colored part so that the color does not spill into
     * the text that follows.
     */
    private const val RESET = "\u001B[0m"

    /**
     * Optional custom ANSI colors for any `LogLevel.CUSTOM` tags.
     *
     * If a custom tag is not present in this map, it falls back to [AnsiColor.PURPLE].
     */
    @Volatile
    var customTagColors: Map<String, AnsiColor> = emptyMap()

    /**
     * When enabled, prints the caller's stack frame, falling back to the class name.
     *
     * If disabled, prints the caller location, prefixed with the simple name
     * when it differs from the file name.
     */
    var useStackFrameStyle: Boolean = true

    override fun log(record: LogRecord) {
        // Uses `print` rather than `println` because `render` already ends the line with
        // `appendLine`.
        print(render(record))
    }

    private fun render(record: LogRecord): String = buildString {
        val color = colorOf(record.level).code
        // Only ERROR messages are colored. Other levels color just the bracketed level name.
        val shouldHighlightMessageColor = record.level == LogLevel.ERROR

        append(timeFormat.format(record.timestamp))
        append(' ')

        append(color)
        append('[').append(record.level.name).append(']')
        append(RESET)
        append(' ')

        if (shouldHighlightMessageColor) {
            append(color)
            append(record.message)
            append(RESET)
        } else {
            append(record.message)
        }
        append(' ')

        append(AnsiColor.GRAY.code)
        append("|- ")
        append(RESET)
        append(where(record))
        appendLine()

        // The stack trace goes after the newline, in the level color.
        record.throwable?.let {
            append(color)
            append(it.stackTraceToString())
            append(RESET)
        }
    }

    private fun where(record: LogRecord): String {
        val caller = record.caller

        if (useStackFrameStyle) {
            return caller.stackFrame ?: caller.className
        }

        // If there is no location, this falls back to the class name in both styles.
        val fileLocation = caller.location ?: return caller.className

        // For example, simpleName "Main" with fileName "Main.kt" prints only the location, while
        // "Helper" in "Main.kt" prints "Helper <location>".
        return if (caller.simpleName == caller.fileName?.substringBeforeLast('.')) {
            fileLocation
        } else {
            "${caller.simpleName} $fileLocation"
        }
    }

    private fun colorOf(level: LogLevel): AnsiColor = when (level) {
        LogLevel.DEBUG -> AnsiColor.CYAN
        LogLevel.INFO -> AnsiColor.GREEN
        LogLevel.WARNING -> AnsiColor.YELLOW
        LogLevel.ERROR -> AnsiColor.RED
        is LogLevel.CUSTOM -> customTagColors[level.tag] ?: AnsiColor.PURPLE
    }
}
