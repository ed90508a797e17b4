/*
 * Decorates a logger: every record is passed to the delegate first, and then at most one Sentry
 * report is made, chosen by level and tag. The record tag is attached to that report as the
 * "location" tag.
 */
package com.veltanix.logger.loggers

import com.veltanix.logger.LogLevel
import com.veltanix.logger.LogRecord
import com.veltanix.logger.PhaseLogger
import io.sentry.kotlin.multiplatform.Sentry

/**
 * Log wrapper that forwards every record to [delegate] and reports some of them to Sentry.
 *
 * - [LogLevel.ERROR] records with a throwable are captured as non-fatal exceptions.
 * - `LogLevel.CUSTOM` records tagged [UNEXPECTED_STATE] are captured as messages,
 *   marking a violated invariant: a state the code should never have reached.
 */
class SentryLogWrapper(
    private val delegate: PhaseLogger,
) : PhaseLogger {

    override fun log(record: LogRecord) {
        // Forwarding happens before and independently of reporting, so every record reaches the
        // delegate.
        delegate.log(record)

        when {
            // An ERROR record without a throwable matches neither branch and is not reported.
            record.level == LogLevel.ERROR && record.throwable != null -> {
                Sentry.captureException(record.throwable) { scope ->
                    scope.setTag("location", record.tag)
                    scope.setTag("kind", "non_fatal")
                    scope.setExtra("message", record.message)
                }
            }

            // The `is` check makes `record.level` usable as CUSTOM, which gives access to its
            // `tag`. The captured message has the form "[UNEXPECTED_STATE][<record tag>]
            // <message>".
            record.level is LogLevel.CUSTOM && record.level.tag == UNEXPECTED_STATE -> {
                Sentry.captureMessage("[${record.level.tag}][${record.tag}] ${record.message}") { scope ->
                    scope.setTag("location", record.tag)
                    scope.setTag("kind", "logic_invariant_violation")
                }
            }
        }
    }

    private companion object {
        const val UNEXPECTED_STATE: String = "UNEXPECTED_STATE"
    }
}
