// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package org.jetbrains.ide

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

/** A handler of the host's built-in HTTP server. */
abstract class HttpRequestHandler {
    open fun isSupported(request: FullHttpRequest): Boolean = true

    open fun isAccessible(request: HttpRequest): Boolean = true

    /** Returns true when the request was answered. */
    abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean
}
