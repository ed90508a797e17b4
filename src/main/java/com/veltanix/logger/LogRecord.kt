/*
 * Bundles one log event with its caller. tag and epochMillis are computed from caller and
 * timestamp on each read rather than stored, so a copy that changes either field reflects the
 * change.
 */
package com.veltanix.logger

import java.time.Instant

/**
 * A single log entry.
 *
 * @property timestamp When the log message was created.
 * @property level The [LogLevel] (severity) of the log message.
 * @property message The log message content.
 * @property caller The caller information at the log site.
 * @property throwable Optional error context.
 */
public data class LogRecord(
    val timestamp: Instant,
    val level: LogLevel,
    val message: String,
    val caller: CallerInfo,
    val throwable: Throwable? = null,
) {
    /** The [timestamp] in epoch milliseconds. */
    public val epochMillis: Long get() = timestamp.toEpochMilli()

    /** Tag derived from [CallerInfo.className] of the [caller]. */
    public val tag: String get() = caller.className

    /**
     * Accepts milliseconds since the epoch and converts them through Instant.ofEpochMilli, so
     * epochMillis returns the input unchanged. For example, 1500 gives an Instant 1.5 seconds
     * after the epoch.
     */
    public constructor(
        epochMillis: Long,
        level: LogLevel,
        message: String,
        caller: CallerInfo,
        throwable: Throwable? = null,
    ) : this(
        timestamp = Instant.ofEpochMilli(epochMillis),
        level = level,
        message = message,
        caller = caller,
        throwable = throwable,
    )
}
