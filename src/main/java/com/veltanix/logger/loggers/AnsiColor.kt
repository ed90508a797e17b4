/*
 * ANSI foreground colors that PrintOnConsoleLogger writes before a colored part of a line.
 */
package com.veltanix.logger.loggers

/**
 * A console color; [code] is its ANSI escape sequence.
 */
enum class AnsiColor(val code: String) {
    RED("\u001B[31m"),
    GREEN("\u001B[32m"),
    YELLOW("\u001B[33m"),
    CYAN("\u001B[36m"),
    PURPLE("\u001B[35m"),
    GRAY("\u001B[90m"),
}
