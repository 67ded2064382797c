// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest

/** Writes the response with its content length, then closes the channel. */
fun FullHttpResponse.send(channel: Channel, request: HttpRequest?) {
    headers().setInt(HttpHeaderNames.CONTENT_LENGTH, content().readableBytes())
    channel.writeAndFlush(this).addListener(ChannelFutureListener.CLOSE)
}
