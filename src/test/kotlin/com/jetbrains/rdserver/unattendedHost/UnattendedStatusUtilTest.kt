/*
 * Checks that the status JSON joins each project's name, base path and direct join link with its
 * ProjectLinks record, and that statusJson lists only the projects still open. The project is
 * opened through the direct endpoint so that its joinLink is not null, and it is closed in finally
 * so that it does not stay among the open projects.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.JsonParser
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.f.ProjectLinks
import java.net.InetAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class UnattendedStatusUtilTest {
    @Test
    fun `status json reports the open projects with their links`() {
        UnattendedHostManager.getInstance().setDirectMode()
        val folder = Files.createTempDirectory("project")
        val details = UnattendedHostManager.openProjectAndGetDirectAddress(folder.toString(), InetAddress.getLoopbackAddress(), null)
        val project = details.project
        try {
            ProjectLinks.getInstance(project).setLinks("https://links.test/join", "client://join")
            val status = UnattendedStatusUtil.getStatus(arrayOf(project))
            // getStatus leaves dateLastOpened null, the one var field, so it is set here to see it
            // serialized.
            status.projects!!.first().dateLastOpened = 42

            val reported = JsonParser.parseString(status.toJson()).asJsonObject["projects"].asJsonArray.single().asJsonObject
            assertEquals(project.name, reported["name"].asString)
            assertEquals(project.basePath, reported["path"].asString)
            assertEquals(project.remoteDevDirectLink(), reported["joinLink"].asString)
            assertEquals("https://links.test/join", reported["httpLink"].asString)
            assertEquals("client://join", reported["gatewayLink"].asString)
            assertEquals(42, reported["dateLastOpened"].asLong)

            val open = JsonParser.parseString(UnattendedStatusUtil.statusJson).asJsonObject["projects"].asJsonArray
            assertEquals(listOf(project.basePath), open.map { it.asJsonObject["path"].asString })
        } finally {
            ProjectManager.getInstance().closeProject(project)
        }
        // After the close the project has left the open projects, so the list is empty.
        assertEquals(0, JsonParser.parseString(UnattendedStatusUtil.statusJson).asJsonObject["projects"].asJsonArray.size())
    }
}
