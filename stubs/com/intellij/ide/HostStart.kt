// Plain stand-in for the IDE platform that hosts this code: the start that does the host's part.
// It hands the command line to the unattended host command, then serves the built-in HTTP server
// with the status handler on loopback, on the port that -Dhost.http.port gives (8740 when not set).
package com.intellij.ide

import com.jetbrains.rdserver.unattendedHost.UnattendedHostNoLobbyStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostStatusHandler
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send
import java.net.InetAddress
import java.nio.file.Paths
import kotlin.system.exitProcess

/** Arguments: the project folder, then the command's options. */
fun main(args: Array<String>) {
    val starter = UnattendedHostNoLobbyStarter()
    val commandLine = listOf(starter.commandName) + args
    val result = starter.processExternalCommandLineAsync(commandLine, Paths.get("").toAbsolutePath().toString()).get()
    result.message?.let { println(it) }
    if (result.returnCode != 0) exitProcess(result.returnCode)

    serveBuiltInServer(listOf(UnattendedHostStatusHandler()), Integer.getInteger("host.http.port", 8740))
}

/** Serves the handlers on loopback until the application exits. */
private fun serveBuiltInServer(handlers: List<HttpRequestHandler>, port: Int) {
    val loopback = InetAddress.getLoopbackAddress()
    val group = MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())
    fun dispatcher() = object : SimpleChannelInboundHandler<FullHttpRequest>() {
        override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
            val handler = handlers.firstOrNull { it.isSupported(request) }
            if (handler != null && handler.isAccessible(request)) {
                handler.process(QueryStringDecoder(request.uri()), request, context)
            } else {
                val status = if (handler == null) HttpResponseStatus.NOT_FOUND else HttpResponseStatus.FORBIDDEN
                DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status).send(context.channel(), request)
            }
        }
    }
    val channel = ServerBootstrap()
        .group(group)
        .channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<SocketChannel>() {
            override fun initChannel(channel: SocketChannel) {
                channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1024 * 1024), dispatcher())
            }
        })
        .bind(loopback, port).sync().channel()
    println("Built-in server: http://${loopback.hostAddress}:$port")
    channel.closeFuture().sync()
}
