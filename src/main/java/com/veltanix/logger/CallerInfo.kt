package com.veltanix.logger

/**
 * Identifies where a log call was made: the (freshly demangled) class and method
 * names plus the source file and line number.
 *
 * The class names are always present. The method name, file name and line number
 * come from the stack frame and may be unavailable, so consumers must treat them
 * as optional.
 */
public data class CallerInfo(
    /** Fully qualified class name of the caller, e.g. `"com.veltanix.logger.CallerResolver"`. */
    val className: String,
    /** Simple class name, synthetic suffixes removed, e.g. `"CallerResolver"`. */
    val simpleName: String,
    /** Demangled method name, or `null` when it cannot be determined. */
    val methodName: String?,
    /** Source file name, e.g. `"Logger.kt"`, or `null` when unavailable. */
    val fileName: String?,
    /** The line number within [fileName]; `-1` for the [unknown] placeholder. */
    val lineNumber: Int,
) {
    /**
     * Source location formatted as `"(fileName:lineNumber)"` - the suffix of a Java stack
     * trace line - or `null` when either the file name or line number is unavailable.
     */
    public val location: String?
        get() = fileName
            ?.takeIf { lineNumber > 0 }
            ?.let { "($it:$lineNumber)" }

    /**
     * A formatted stack frame in the style of Java stack traces, e.g.
     * `"at CallerResolver.resolve(CallerResolver.kt:22)"`, or `null` when the
     * [location] is unavailable. A missing method name renders as `"unknown"`.
     */
    public val stackFrame: String?
        get() = location?.let { loc ->
            "at $simpleName.${methodName ?: UNKNOWN_METHOD}$loc"
        }

    public companion object {
        /**
         * Substituted only while formatting stackFrame; methodName itself stays null, so equality
         * and copies of CallerInfo are unaffected by this label.
         */
        private const val UNKNOWN_METHOD: String = "unknown"

        /**
         * Placeholder caller info used when the caller cannot be resolved.
         * Both class name fields read `"Unknown"`, [methodName] is `null`, and [lineNumber] is `-1`.
         */
        public val unknown: CallerInfo = CallerInfo(
            className = "Unknown",
            simpleName = "Unknown",
            methodName = null,
            fileName = null,
            lineNumber = -1,
        )
    }
}
