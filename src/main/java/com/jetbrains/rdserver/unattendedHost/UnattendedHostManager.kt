package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.platform.util.lifetime
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/** Where a client joins a project that was opened with a direct endpoint. */
data class DirectConnectionDetails(val address: Pair<String, Int>, val project: Project)

/** The join link (tcp://host:port) of a project opened with a direct endpoint; null for any other. */
fun Project.remoteDevDirectLink(): String? =
    UnattendedHostManager.getInstance().getDirectConnectionDetails(this)
        ?.address?.let { (host, port) -> "tcp://$host:$port" }

/** Keeps the unattended host's mode and the direct endpoints of its projects. */
class UnattendedHostManager private constructor() {
    @Volatile
    var isDirectMode: Boolean = false
        private set

    private val directConnections = ConcurrentHashMap<Project, DirectConnectionDetails>()

    /** Clients join the projects directly, with no lobby. */
    fun setDirectMode() {
        isDirectMode = true
    }

    fun getDirectConnectionDetails(project: Project): DirectConnectionDetails? = directConnections[project]

    companion object {
        private val instance = UnattendedHostManager()

        @JvmStatic
        fun getInstance(): UnattendedHostManager = instance

        /**
         * Opens the project folder and its direct endpoint on [bindAddress] (all addresses when null)
         * and [port] (a free port when null); the endpoint closes when the project's lifetime ends.
         */
        fun openProjectAndGetDirectAddress(projectPath: String, bindAddress: InetAddress?, port: Int?): DirectConnectionDetails {
            val manager = getInstance()
            check(manager.isDirectMode) { "the unattended host is not in direct mode" }
            val folder = Paths.get(projectPath).toAbsolutePath().normalize()
            val project = ProjectManager.getInstance().openProject(folder)
                ?: throw IllegalArgumentException("cannot open project folder $folder")

            val endpoint = ServerSocket()
            endpoint.bind(InetSocketAddress(bindAddress, port ?: 0))
            val host = if (endpoint.inetAddress.isAnyLocalAddress) InetAddress.getLocalHost().hostName
                       else endpoint.inetAddress.hostAddress
            val details = DirectConnectionDetails(host to endpoint.localPort, project)
            manager.directConnections[project] = details
            project.lifetime.onTerminationIfAlive {
                manager.directConnections.remove(project)
                endpoint.close()
            }
            return details
        }
    }
}
