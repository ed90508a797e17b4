/*
 * Filters records on their way to an inner logger, using a master switch, a level check, and allow
 * and exclude rules that match the record tag. Every setting is a volatile field. The mutators
 * replace whole immutable sets rather than changing them in place, so `log` always reads a
 * complete set. Built-in levels and CUSTOM tags are kept in separate fields, and `isLevelEnabled`
 * chooses which one to consult. `log` forwards only records that pass `shouldLog`, and it may drop
 * the throwable first.
 */
package com.veltanix.logger.loggers

import com.veltanix.logger.LogLevel
import com.veltanix.logger.LogRecord
import com.veltanix.logger.PhaseLogger

/**
 * Filters log records before delegating to an inner [PhaseLogger].
 *
 * You can:
 * - Allow or exclude specific classes or packages
 * - Enable or disable log levels (including CUSTOM tags)
 * - Enable or disable logging entirely
 * - Disable throwable stack traces before forwarding
 * - Reset filters via [clearFilters]
 *
 * Levels are handled independently from package/class filters.
 *
 * Examples:
 * ```kotlin
 * val filteredLogger = FilteringLogWrapper(baseLogger)
 *
 * // Filter by classes/packages
 * filteredLogger.allowClass("com.myapp.MainActivity")
 * filteredLogger.excludePackage("com.myapp.debug")
 *
 * // Enable only specific log levels
 * filteredLogger.enableLevels(LogLevel.ERROR, LogLevel.CUSTOM("PERF"))
 *
 * // Add levels without replacing existing ones
 * filteredLogger.addEnabledLevels(LogLevel.DEBUG)
 *
 * // Disable specific levels
 * filteredLogger.disableLevels(LogLevel.INFO)
 *
 * // Enable or disable entire logging output
 * filteredLogger.enableLogs = false
 *
 * // Strip stack traces before logging
 * filteredLogger.enableThrowableStackTrace = false
 *
 * // Reset to defaults
 * filteredLogger.clearFilters()
 * ```
 */
class FilteringLogWrapper(
    private val logger: PhaseLogger
) : PhaseLogger {

    /**
     * Master switch, and the first thing `shouldLog` checks, so setting it to false blocks every
     * record whatever the other filters say.
     */
    @Volatile
    var enableLogs: Boolean = true

    /**
     * When false, `log` forwards a copy of the record with `throwable` set to null.
     */
    @Volatile
    var enableThrowableStackTrace: Boolean = true

    /**
     * The two allow sets work together: while both are empty, every tag that is not excluded
     * passes.
     */
    @Volatile
    private var allowedClasses: Set<String> = emptySet()

    @Volatile
    private var allowedPackages: Set<String> = emptySet()

    /**
     * Exclusions are checked before the allow sets, so a tag that is both allowed and excluded is
     * dropped.
     */
    @Volatile
    private var excludedClasses: Set<String> = emptySet()

    @Volatile
    private var excludedPackages: Set<String> = emptySet()

    /**
     * Checked only for levels that are not CUSTOM. CUSTOM levels are routed to the tag sets below
     * instead.
     */
    @Volatile
    private var enabledLevels: Set<LogLevel> = LogLevel.values.toSet()

    /**
     * Null means every custom tag is allowed unless it is disabled. A non-null set limits custom
     * logging to the tags it lists.
     */
    @Volatile
    private var enabledCustomTags: Set<String>? =
        null

    /**
     * Checked before `enabledCustomTags`, so a tag found in both sets is blocked.
     */
    @Volatile
    private var disabledCustomTags: Set<String> = emptySet()

    /**
     * Allows filtering by exact class names.
     *
     * ⚠️ Do not pass package names here — use [allowPackage] instead.
     */
    fun allowClass(vararg names: String) {
        // The warning only prints, and the names are added whether or not it fires.
        names.forEach {
            warnIfPackageLike(it, used = "allowClass", intended = "allowPackage")
        }
        // Set union, so adding a name twice leaves a single entry.
        allowedClasses = allowedClasses + names
    }

    /**
     * Allows filtering by package prefixes.
     * Matches all classes starting with the given package name.
     *
     * ⚠️ Do not pass class names here — use [allowClass] instead.
     */
    fun allowPackage(vararg names: String) {
        names.forEach {
            warnIfClassLike(it, used = "allowPackage", intended = "allowClass")
        }
        allowedPackages = allowedPackages + names
    }

    /**
     * Excludes specific class names from logging.
     */
    fun excludeClass(vararg names: String) {
        names.forEach {
            warnIfPackageLike(it, used = "excludeClass", intended = "excludePackage")
        }
        excludedClasses = excludedClasses + names
    }

    /**
     * Excludes packages by prefix.
     * Matches all classes starting with the given package name.
     */
    fun excludePackage(vararg names: String) {
        names.forEach {
            warnIfClassLike(it, used = "excludePackage", intended = "excludeClass")
        }
        excludedPackages = excludedPackages + names
    }

    /**
     * Enables logging for the given levels,
     * replacing any previous enabled level set.
     */
    fun enableLevels(vararg levels: LogLevel) {
        // Replaces the built-in level set. If only CUSTOM levels are passed, the set becomes empty
        // and every built-in level is blocked: for example, `enableLevels(CUSTOM("PERF"))` leaves
        // `enabledLevels` empty and `enabledCustomTags` as {"PERF"}.
        enabledLevels =
            levels.filterNot {
                it is LogLevel.CUSTOM
            }.toSet()

        val customTags =
            customTagsOf(levels)

        // When no custom tags are passed, the custom tag set goes back to null (all tags allowed).
        // The given tags also leave `disabledCustomTags`, so tags disabled earlier pass again.
        enabledCustomTags =
            if (customTags.isEmpty()) {
                null
            } else {
                customTags
            }

        disabledCustomTags =
            disabledCustomTags - customTags
    }

    /**
     * Adds more log levels to the currently enabled set
     * instead of replacing it.
     */
    fun addEnabledLevels(vararg levels: LogLevel) {
        enabledLevels =
            enabledLevels + levels.filterNot { it is LogLevel.CUSTOM }

        val customTags = customTagsOf(levels)

        if (customTags.isNotEmpty()) {
            // Goes through `enableCustomTags` so that re-added tags are also removed from the
            // disabled set.
            enableCustomTags(*customTags.toTypedArray())
        }
    }

    /**
     * Disables specific log levels while keeping other levels active.
     */
    fun disableLevels(vararg levels: LogLevel) {
        enabledLevels =
            enabledLevels - levels.filterNot { it is LogLevel.CUSTOM }.toSet()

        val customTags = customTagsOf(levels)

        if (customTags.isNotEmpty()) {
            // Only adds the tags to the disabled set. They stay in the enabled set, but the
            // disabled check runs first and takes precedence.
            disableCustomTags(*customTags.toTypedArray())
        }

    }

    /**
     * Adds the given custom tags to the enabled set and removes them from the disabled set.
     */
    fun enableCustomTags(vararg tags: String) {
        // A null set already allows every custom tag, so it stays null; a set that lists tags
        // gets these added. For example, null followed by `enableCustomTags("PERF")` stays null.
        enabledCustomTags =
            enabledCustomTags?.plus(tags)

        disabledCustomTags =
            disabledCustomTags - tags.toSet()
    }

    /**
     * Disables specific custom tags.
     */
    fun disableCustomTags(vararg tags: String) {
        disabledCustomTags =
            disabledCustomTags + tags
    }

    /**
     * Clears all filters and restores default enabled levels.
     */
    fun clearFilters() {
        allowedClasses = emptySet()
        allowedPackages = emptySet()
        excludedClasses = emptySet()
        excludedPackages = emptySet()

        enabledLevels =
            LogLevel.values.toSet()

        enabledCustomTags = null

        disabledCustomTags =
            emptySet()
    }

    /**
     * Drops the record if it fails the filters. Otherwise it strips the throwable when stack
     * traces are disabled and forwards the result.
     */
    override fun log(record: LogRecord) {
        if (!shouldLog(record.level, record.tag)) return

        val sanitizedRecord = if (!enableThrowableStackTrace) {
            record.copy(throwable = null)
        } else {
            record
        }

        logger.log(sanitizedRecord)
    }

    /**
     * The record tag is treated as the class name. Class rules need an exact match, while package
     * rules match with `startsWith`.
     */
    private fun shouldLog(level: LogLevel, tag: String): Boolean {
        if (!enableLogs) return false

        if (!isLevelEnabled(level)) return false

        if (excludedClasses.contains(tag)) {
            return false
        }
        if (excludedPackages.any { tag.startsWith(it) }) {
            return false
        }


        // If no filters, allow by default
        if (allowedClasses.isEmpty() && allowedPackages.isEmpty()) return true

        // The two allow sets are OR'd, so a tag passes if it matches either one.
        return allowedClasses.contains(tag) ||
                allowedPackages.any { tag.startsWith(it) }
    }

    private fun isLevelEnabled(level: LogLevel): Boolean =
        when (level) {
            is LogLevel.CUSTOM -> {
                level.tag !in disabledCustomTags &&
                        enabledCustomTags.let { it == null || level.tag in it }
            }

            else -> {
                level in enabledLevels
            }
        }

    /**
     * Collects the distinct tag strings of the CUSTOM levels passed in, and gives an empty set
     * when there are none.
     */
    private fun customTagsOf(levels: Array<out LogLevel>): Set<String> {
        return levels
            .filterIsInstance<LogLevel.CUSTOM>()
            .map { it.tag }
            .toSet()
    }

    /**
     * Warns when a dotted name ends in a segment that starts with a lowercase letter.
     * "com.myapp.debug" triggers the warning, while "com.myapp.Main" and undotted names never do.
     */
    private fun warnIfPackageLike(name: String, used: String, intended: String) {
        if (name.contains('.')) {
            val lastSegment = name.substringAfterLast('.')
            // `firstOrNull` returns null for a name that ends in a dot, and null compared with
            // true is false, so no warning is printed.
            val looksLikePackage = lastSegment.firstOrNull()?.isLowerCase() == true
            if (looksLikePackage) {
                println(
                    "[FilteringLogger] ⚠️ '$name' looks like a package — did you mean $intended(...) instead of $used(...)?"
                )
            }
        }
    }

    /**
     * With no dot, `substringAfterLast` returns the whole name, so "Main" and "com.myapp.Main"
     * both warn.
     */
    private fun warnIfClassLike(name: String, used: String, intended: String) {
        val lastSegment = name.substringAfterLast('.')
        val looksLikeClass = lastSegment.firstOrNull()?.isUpperCase() == true
        if (looksLikeClass) {
            println(
                "[FilteringLogger] ⚠️ '$name' looks like a class — did you mean $intended(...) instead of $used(...)?"
            )
        }
    }
}
