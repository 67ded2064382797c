package com.jetbrains.rdserver.A

/** Where this code's endpoints stand on the host's built-in HTTP server. */
object RemoteDevServerApi {
    /** The path prefix of this code's HTTP endpoints. */
    fun pathPrefix(): String = "/api/remote-dev-server/"
}
