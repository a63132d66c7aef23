// Stand-in for the content API, a server that can't be had here: on this machine it serves each
// collection and video of content.tsv (kind, id, title) by id as JSON, and 404 for any other id.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

object ContentApi {

    private var server: HttpServer? = null

    /**
     * Serves /collections/ID and /videos/ID at the port of the address given, once.
     */
    fun start(address: String) {
        if (server != null) return
        val items = File("stubs/content.tsv").readLines().map { it.split("\t") }
            .associate { (kind, id, title) -> "/${kind}s/$id" to JSONObject().put("id", id.toLong()).put("title", title) }
        server = HttpServer.create(InetSocketAddress("localhost", java.net.URI(address).port), 0).apply {
            createContext("/") { exchange ->
                val body = items[exchange.requestURI.path]?.toString()?.toByteArray()
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { out -> body?.let { out.write(it) } }
            }
            start()
        }
    }
}
