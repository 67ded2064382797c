// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
// The web page and the client that open these links are not part of it.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(
    val idePath: String,
    val projectPath: String,
    val host: String,
    val port: Int,
    val user: String,
) {
    fun toParams(): Map<String, String> = linkedMapOf(
        "type" to "ssh",
        "host" to host,
        "port" to port.toString(),
        "user" to user,
        "idePath" to idePath,
        "projectPath" to projectPath,
    )
}

object RemoteDevProtocolUtil {
    fun createHttpUrl(params: Map<String, String>): String = "https://remote-dev.invalid/connect#" + encode(params)

    fun createGatewayUrl(params: Map<String, String>): String = "remote-dev-client://connect#" + encode(params)

    private fun encode(params: Map<String, String>): String =
        params.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, Charsets.UTF_8) + "=" + URLEncoder.encode(value, Charsets.UTF_8)
        }
}
