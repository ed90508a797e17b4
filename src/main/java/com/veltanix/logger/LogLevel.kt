/*
 * Models log levels as a sealed hierarchy of singleton objects plus CUSTOM. CUSTOM is a data
 * class, so two CUSTOM levels with the same tag are equal, while built-in levels compare as single
 * instances. toString always gives the bare display name.
 */
package com.veltanix.logger

/**
 * Represents the severity or type of a log message.
 *
 * Built-in levels cover common logging scenarios. Use [CUSTOM] for domain-specific categories such as
 * authentication events, HTTP requests, or lifecycle milestones.
 */
public sealed class LogLevel(
    /** The display name used when formatting log output (e.g., `"DEBUG"`, `"AUTH"`). */
    public val name: String,
) {
    /** Verbose diagnostic information. */
    public object DEBUG : LogLevel("DEBUG")

    /** Critical failure that requires immediate attention. */
    public object ERROR : LogLevel("ERROR")

    /** A domain-specific or application-defined category (e.g., auth events, network events). */
    public data class CUSTOM(val tag: String) : LogLevel(tag) {
        /**
         * Needed again because the data class would otherwise generate CUSTOM(tag=...) instead of
         * the tag alone.
         */
        override fun toString(): String = name
    }

    override fun toString(): String = name

    /**
     * values builds a fresh list on every read, in the order DEBUG, INFO, WARNING, ERROR, and
     * never includes CUSTOM levels.
     */
    public companion object {
        /** Returns all built-in log levels. */
        public val values: List<LogLevel>
            get() = listOf(DEBUG, INFO, WARNING, ERROR)
    }

    /** General operational information about normal events. */
    public object INFO : LogLevel("INFO")

    /** Non-critical issues or situations that may require investigation. */
    public object WARNING : LogLevel("WARNING")
}
