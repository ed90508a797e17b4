/*
 * Wraps another logger and asks the policy for a length limit on each record, then forwards the
 * record. A message longer than the limit is cut and ends with an ellipsis, and a null limit
 * leaves the record unchanged.
 */
package com.veltanix.logger.loggers

import com.veltanix.logger.LogRecord
import com.veltanix.logger.PhaseLogger

class ClippingLogWrapper(
    private val logger: PhaseLogger,
    private val policy: MessageClipPolicy
) : PhaseLogger {

    override fun log(record: LogRecord) {
        val limit = policy.maxLength(record)
        val message = record.message

        // With a limit of 5, a 7-character message is sent as 5 characters plus the ellipsis, so 6
        // in all.
        if (limit != null && message.length > limit) {
            logger.log(
                record.copy(message = message.take(limit) + "\u2026")
            )
            return
        }

        logger.log(record)
    }
}
