package com.jetbrains.rdserver.A

/** Where this code's endpoints stand on the host's built-in HTTP server. */
class i {
    companion object z {
        /** The path prefix of this code's HTTP endpoints. */
        fun f(): String = "/api/remote-dev-server/"
    }
}
