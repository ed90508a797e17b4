/*
 * Returns the clipping limit for a record; null means no clipping.
 */
package com.veltanix.logger.loggers

import com.veltanix.logger.LogRecord

fun interface MessageClipPolicy {
    fun maxLength(record: LogRecord): Int?
}
