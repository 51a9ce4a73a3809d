/*
 * Backs the download tests with a JDK HttpServer. Each request stores its headers and raw query
 * before it is answered, and a test reads them once its call has returned.
 */
package app.optional.download

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

/**
 * Serves body at any path on 127.0.0.1, from byte N on for "Range: bytes=N-"; "/missing" answers
 * 404. Keeps the last request's headers and query.
 */
class TestServer(val body: ByteArray) : AutoCloseable {
    /**
     * The handler writes these fields on the server's thread while the test reads them on its own
     * thread.
     */
    @Volatile
    var lastHeaders: Headers? = null
    @Volatile
    var lastQuery: String? = null
    /**
     * Port 0 lets the system pick a free port, and url() reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            lastHeaders = exchange.requestHeaders
            lastQuery = exchange.requestURI.rawQuery
            if (exchange.requestURI.path == "/missing") {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                // Worked: "bytes=8192-" gives 8192. For a 100,000-byte body the answer is then 206
                // with 91,808 bytes.
                val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                exchange.responseBody.write(body, from, body.size - from)
            }
            exchange.close()
        }
        server.start()
    }

    fun url(path: String): String {
        return "http://127.0.0.1:${server.address.port}$path"
    }

    override fun close() {
        // stop(0) stops the server without waiting for open exchanges.
        server.stop(0)
    }
}
