/*
 * Runs a JDK HttpServer on the loopback address and records each request before asking the handler
 * for the answer. Every path goes to one context. Header names are lower-cased and keep only their
 * first value, and the whole body is read as text. url is the address tests point the app at, and
 * close stops the server with no delay.
 */
package com.obvodor.core.net

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A loopback HTTP server for tests: [handle] answers each request as (status, body). */
class LocalServer(private val handle: (Recorded) -> Pair<Int, String>) : AutoCloseable {

    class Recorded(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    val requests = CopyOnWriteArrayList<Recorded>()
    /**
     * Port 0 lets the system choose a free port, which url then reads back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val request = Recorded(exchange.requestMethod, exchange.requestURI.path, headers,
                exchange.requestBody.readBytes().decodeToString())
            requests += request
            val (status, body) = handle(request)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 means no body is sent, which covers an empty answer and HEAD, since
            // HEAD must not carry one.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty() || request.method == "HEAD") -1 else bytes.size.toLong())
            if (request.method != "HEAD") exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        start()
    }

    val url = "http://${server.address.hostString}:${server.address.port}"

    override fun close() = server.stop(0)
}
