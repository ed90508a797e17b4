/*
 * Top-level helpers exposed to Java as LoggerKt, including a debug-logging extension.
 */
@file:JvmName("LoggerKt")

package com.veltanix.logger

@Deprecated("Renamed to LogRecord", ReplaceWith("LogRecord"))
public typealias LogEntry = LogRecord

public fun Any.log() {
    Logger.debug(this.toString())
}
