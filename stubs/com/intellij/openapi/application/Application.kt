// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
// A restart is not rebuilt: exit(restart = true) ends the process like a plain exit.
package com.intellij.openapi.application

import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.Executors
import kotlin.system.exitProcess

class Application {
    private val applicationThread = Executors.newSingleThreadExecutor { Thread(it, "Application thread") }

    fun invokeLater(runnable: Runnable, state: ModalityState) {
        applicationThread.execute(runnable)
    }

    /** Closes the open projects, so that their lifetimes end, then ends the process. */
    fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
        val projectManager = ProjectManager.getInstance()
        projectManager.openProjects.forEach { projectManager.closeProject(it) }
        exitProcess(0)
    }
}
