package com.jetbrains.rdserver.unattendedHost

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.f.ProjectLinks

/** The status of one project of the unattended host. */
data class UnattendedHostProjectStatus(
    val name: String,
    val path: String?,
    val joinLink: String?,
    val httpLink: String?,
    val gatewayLink: String?,
    var dateLastOpened: Long? = null,
)

/** The status of the unattended host: its projects. */
data class UnattendedHostStatus(val projects: List<UnattendedHostProjectStatus>?) {
    fun toJson(): String = Gson().toJson(this)
}

object UnattendedStatusUtil {
    fun getStatus(projects: Array<Project>): UnattendedHostStatus =
        UnattendedHostStatus(projects.map { project ->
            val links = ProjectLinks.getInstance(project)
            UnattendedHostProjectStatus(project.name, project.basePath, project.remoteDevDirectLink(),
                                        links.httpLink, links.gatewayLink)
        })

    /** The status of the open, non-default projects as JSON. */
    val statusJson: String
        get() = getStatus(ProjectManager.getInstance().openProjects.filter { !it.isDefault }.toTypedArray()).toJson()
}
