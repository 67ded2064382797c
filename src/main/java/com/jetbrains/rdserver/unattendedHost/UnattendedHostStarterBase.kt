package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.diagnostic.Logger
import org.apache.commons.cli.help.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/** A value read from the command line or taken in its place, with the warning that the fallback gave. */
data class OptionWithError(val value: String, val error: String? = null)

/** The options of the unattended host command in direct (no lobby) mode. */
fun buildNoLobbyStarterCliOptions(): Options = Options()
    .addOption("p", "port", true, "port of the direct connection; a free port when not given")
    .addOption("l", "listen", true, "address that the direct connection listens on")
    .addOption(Option.builder().longOpt("ssh-link-host").hasArg().desc("host named in the ssh links").get())
    .addOption(Option.builder().longOpt("ssh-link-user").hasArg().desc("user named in the ssh links").get())
    .addOption(Option.builder().longOpt("ssh-link-port").hasArg().desc("port named in the ssh links").get())
    .addOption("h", "help", false, "print this help")

/** The base of the commands that start an unattended host. */
abstract class UnattendedHostStarterBase {
    abstract val commandName: String

    protected val logger: Logger = Logger.getInstance(javaClass)

    abstract fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult>

    fun printHelpAndExitWithError(message: String, options: Options): Future<CliResult> {
        println(message)
        HelpFormatter.builder().get().printHelp("$commandName <project path>", null, options, null, true)
        return CompletableFuture.completedFuture(CliResult(1, message))
    }

    fun prettyPrintLinks(joinLink: String, httpLink: String, ideLink: String, errors: List<String>) {
        val border = "*".repeat(80)
        println(border)
        println("Join link: $joinLink")
        println("Http link: $httpLink")
        println("Client link: $ideLink")
        errors.forEach { println("Warning: $it") }
        println(border)
    }

    /** The first IPv4 address of this machine that another machine can reach. */
    fun getSshHostAddress(): String =
        NetworkInterface.networkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses().toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.hostAddress
            ?: throw IllegalStateException("this machine has no network address for the ssh link")

    fun getUserName(): String =
        System.getProperty("user.name")?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("the current user is unknown")
}
