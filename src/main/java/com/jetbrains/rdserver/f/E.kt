package com.jetbrains.rdserver.f

import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.WeakHashMap

/** The record of a project's links that the unattended host reports. */
class E {
    @Volatile
    var httpLink: String? = null
        private set

    @Volatile
    var gatewayLink: String? = null
        private set

    fun f(httpLink: String, gatewayLink: String) {
        this.httpLink = httpLink
        this.gatewayLink = gatewayLink
    }

    companion object z {
        private val records = Collections.synchronizedMap(WeakHashMap<Project, E>())

        /** The record of the project, made on first use. */
        fun f(project: Project): E = records.getOrPut(project) { E() }
    }
}
