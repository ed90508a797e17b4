/*
 * Finds the first stack frame outside the logger and turns it into a CallerInfo. resolve walks a
 * shared StackWalker that holds no mutable state and drops frames of the plumbing classes and
 * their nested classes. It passes the first remaining frame's raw names to describe, which
 * normalizes the class and method names.
 */
package com.veltanix.logger

/**
 * Resolves the [CallerInfo] for the innermost frame outside this library.
 */
internal object CallerResolver {

    private const val KOTLIN_FILE_CLASS_SUFFIX = "Kt"
    private const val KOTLIN_FILE_EXTENSION = ".kt"
    private const val NESTED_SEPARATOR = '$'
    private const val VALUE_CLASS_SEPARATOR = '-'
    /**
     * Serves as both the walker's depth estimate and the stream limit, so a caller more than 16
     * frames deep, plumbing frames included, resolves to CallerInfo.unknown.
     */
    private const val MAX_FRAMES = 16L

    private val plumbing: List<String> = listOf(
        "com.veltanix.logger.Logger",
        "com.veltanix.logger.LoggerKt",
        "com.veltanix.logger.CallerResolver",
    )

    private val walker: StackWalker = StackWalker.getInstance(
        emptySet(),
        MAX_FRAMES.toInt(),
    )

    /**
     * Returns the [CallerInfo] of the first frame that is not part of the logger's own plumbing.
     * Falls back to [CallerInfo.unknown] if no such frame is found.
     */
    fun resolve(): CallerInfo = walker.walk { frames ->
        frames
            .limit(MAX_FRAMES)
            .filter { !it.className.isPlumbing() }
            .findFirst()
            .map {
                describe(
                    className = it.className,
                    fileName = it.fileName,
                    lineNumber = it.lineNumber,
                    methodName = it.methodName,
                )
            }
            .orElse(CallerInfo.unknown)
    }

    private fun String.isPlumbing(): Boolean = plumbing.any {
        // The '$' check matches nested or lambda classes such as Logger$log$1. It also keeps a
        // sibling class like LoggerFactory from matching.
        this == it || startsWith(it) && getOrNull(it.length) == NESTED_SEPARATOR
    }

    // Drops nested/synthetic class suffixes, strips the Kt file-class suffix
    // and demangles the method name
    internal fun describe(
        className: String,
        fileName: String?,
        lineNumber: Int,
        methodName: String? = null,
    ): CallerInfo {
        val packageName = className.substringBeforeLast('.', missingDelimiterValue = "")
        // Cuts at the first '$', so com.a.Outer$Inner$1 becomes Outer; ifEmpty keeps a segment
        // that starts with '$' whole.
        val simple = className.substringAfterLast('.').substringBefore(NESTED_SEPARATOR).ifEmpty { className.substringAfterLast('.') }
        val demangled = removeFileClassSuffix(simple, fileName)
        return CallerInfo(
            className = if (packageName.isEmpty()) demangled else "$packageName.$demangled",
            simpleName = demangled,
            methodName = methodName?.demangleMethodName(),
            fileName = fileName,
            lineNumber = lineNumber,
        )
    }

    // Splits off synthetic suffixes like
    // $lambda$1 or value class mangling like foo-123abc
    private fun String.demangleMethodName(): String {
        val separatorIndex = indexOfFirst { it == NESTED_SEPARATOR || it == VALUE_CLASS_SEPARATOR }
        // Requires a positive index, so foo-123abc gives foo and invoke$lambda$1 gives invoke, but
        // a name starting with '-' stays whole.
        return if (separatorIndex > 0) {
            substring(0, separatorIndex)
        } else {
            this
        }
    }

    private fun removeFileClassSuffix(name: String, fileName: String?): String {
        if (fileName == null || !name.endsWith(KOTLIN_FILE_CLASS_SUFFIX)) {
            return name
        }
        val removed = name.removeSuffix(KOTLIN_FILE_CLASS_SUFFIX)
        // LoggerKt from Logger.kt becomes Logger, while WalkKt from Other.kt, or a bare Kt, stays
        // unchanged.
        return if (removed.isNotEmpty() && fileName == "$removed$KOTLIN_FILE_EXTENSION") {
            removed
        } else {
            name
        }
    }
}
