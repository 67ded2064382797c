// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package com.intellij.openapi.application

import java.nio.file.Paths

object PathManager {
    /** The folder the host was started from stands for its installation folder. */
    @JvmStatic
    fun getHomePath(): String = Paths.get("").toAbsolutePath().toString()
}
