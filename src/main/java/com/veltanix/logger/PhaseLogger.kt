/*
 * A functional interface that receives each record Logger forwards through its delegate.
 */
package com.veltanix.logger

public fun interface PhaseLogger {
    public fun log(record: LogRecord)
}
