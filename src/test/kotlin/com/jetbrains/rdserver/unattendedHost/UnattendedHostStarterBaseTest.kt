/*
 * Tests the shared helpers of UnattendedHostStarterBase through an anonymous subclass whose
 * command always takes the help-and-error path.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import java.net.InetAddress
import java.util.concurrent.Future
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class UnattendedHostStarterBaseTest {
    private val starter = object : UnattendedHostStarterBase() {
        override val commandName = "host"
        override fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult> =
            printHelpAndExitWithError("bad arguments", buildNoLobbyStarterCliOptions())
    }

    @Test
    fun `user name comes from the system and fails when unknown`() {
        val user = System.getProperty("user.name")
        assertEquals(user, starter.getUserName())
        try {
            // A blank name counts as unknown, because getUserName keeps only non-blank values; the
            // finally block restores the real name for later tests.
            System.setProperty("user.name", " ")
            assertFailsWith<IllegalStateException> { starter.getUserName() }
        } finally {
            System.setProperty("user.name", user)
        }
    }

    @Test
    fun `ssh host is a reachable address or fails`() {
        val host = try {
            starter.getSshHostAddress()
        } catch (e: IllegalStateException) {
            // With no up, non-loopback IPv4 address the helper throws, and the test then ends
            // without a check.
            return
        }
        assertFalse(InetAddress.getByName(host).isLoopbackAddress)
    }

    @Test
    fun `help error returns a failing result with its message`() {
        // The help path returns an already completed future, so get does not block.
        val result = starter.processExternalCommandLineAsync(emptyList(), null).get()
        assertEquals(1, result.returnCode)
        assertEquals("bad arguments", result.message)
    }
}
