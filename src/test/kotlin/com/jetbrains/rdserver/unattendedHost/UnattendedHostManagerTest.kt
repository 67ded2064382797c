/*
 * Checks the direct endpoint end to end: a temporary folder opened on loopback gets a bound port
 * and a tcp join link, and closing the project ends its lifetime, which drops the link and closes
 * the socket. setDirectMode must come first, or openProjectAndGetDirectAddress fails its check.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.ProjectManager
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class UnattendedHostManagerTest {
    private val loopback = InetAddress.getLoopbackAddress()

    @Test
    fun `direct endpoint serves the join link until the project closes`() {
        UnattendedHostManager.getInstance().setDirectMode()
        val folder = Files.createTempDirectory("project")
        // A null port binds port 0, so the system picks a free port, which is read back from the
        // details.
        val details = UnattendedHostManager.openProjectAndGetDirectAddress(folder.toString(), loopback, null)
        val port = details.address.second

        // Loopback is not the any-address, so the link names its hostAddress rather than the local
        // host name.
        assertEquals("tcp://${loopback.hostAddress}:$port", details.project.remoteDevDirectLink())
        Socket(loopback, port).close()

        ProjectManager.getInstance().closeProject(details.project)
        assertNull(details.project.remoteDevDirectLink())
        assertFailsWith<ConnectException> { Socket(loopback, port) }
    }

    @Test
    fun `missing project folder fails`() {
        UnattendedHostManager.getInstance().setDirectMode()
        val missing = Files.createTempDirectory("project").resolve("missing")
        assertFailsWith<IllegalArgumentException> {
            UnattendedHostManager.openProjectAndGetDirectAddress(missing.toString(), loopback, null)
        }
    }
}
