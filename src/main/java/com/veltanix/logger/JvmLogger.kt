/*
 * Picks a per-application log directory from the user.home and os.name system properties and tries
 * to create it.
 */
package com.veltanix.logger

import java.io.File

/**
 * Returns the standard OS-specific log directory for the given application name.
 *
 * - **macOS:** `~/Library/Logs/<appName>`
 * - **Windows:** `%APPDATA%/<appName>/Logs`
 * - **Linux / Other:** `~/.<appName-lowercase>/logs`
 *
 * The directory is created if it does not already exist.
 *
 * @param appName The application name used in the directory path. Should be unique
 *   to avoid collisions with other applications sharing the parent directory.
 */
public fun getDefaultLogDir(appName: String): File {
    val home = System.getProperty("user.home")
    // Matched by lowercase substring, with mac checked before win; any other name, such as linux,
    // falls through to the dot directory.
    val os = System.getProperty("os.name").lowercase()

    val logDir = when {
        "mac" in os -> File(home, "Library/Logs/$appName")
        "win" in os -> File(System.getenv("APPDATA"), "$appName\\Logs")
        else -> File(home, ".${appName.lowercase()}/logs")
    }

    // The mkdirs result is ignored, so the File is returned either way.
    logDir.mkdirs()
    return logDir
}
