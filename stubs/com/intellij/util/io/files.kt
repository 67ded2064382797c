// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

/** Creates the file and its missing parent folders; an existing file gives FileAlreadyExistsException. */
fun Path.createFile(): Path {
    parent?.let { Files.createDirectories(it) }
    return Files.createFile(this)
}

fun Path.write(data: String): Path = Files.writeString(this, data)
