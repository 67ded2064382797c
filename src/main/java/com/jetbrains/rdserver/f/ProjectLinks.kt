package com.jetbrains.rdserver.f

import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.WeakHashMap

/** The record of a project's links that the unattended host reports. */
class ProjectLinks {
    @Volatile
    var httpLink: String? = null
        private set

    @Volatile
    var gatewayLink: String? = null
        private set

    fun setLinks(httpLink: String, gatewayLink: String) {
        this.httpLink = httpLink
        this.gatewayLink = gatewayLink
    }

    companion object {
        private val records = Collections.synchronizedMap(WeakHashMap<Project, ProjectLinks>())

        /** The record of the project, made on first use. */
        fun getInstance(project: Project): ProjectLinks = records.getOrPut(project) { ProjectLinks() }
    }
}
