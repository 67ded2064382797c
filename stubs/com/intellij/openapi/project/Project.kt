// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package com.intellij.openapi.project

import com.jetbrains.rd.platform.util.Lifetime
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Project internal constructor(val basePath: String?, val isDefault: Boolean = false) {
    val name: String = basePath?.let { Path.of(it).fileName?.toString() } ?: "Default"
    internal val lifetimeDefinition = Lifetime()
}

class ProjectManager private constructor() {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project>
        get() = projects.toTypedArray()

    /** Opens the project in the folder; null when there is no such folder. */
    fun openProject(folder: Path): Project? {
        if (!Files.isDirectory(folder)) return null
        return Project(folder.toAbsolutePath().normalize().toString()).also { projects += it }
    }

    /** Closes the project and ends its lifetime. */
    fun closeProject(project: Project): Boolean {
        if (!projects.remove(project)) return false
        project.lifetimeDefinition.terminate()
        return true
    }

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance(): ProjectManager = instance
    }
}
