/*
 * Replacement server (stand-in): answers, on this machine's loopback, the outside hosts that the app calls.
 * The app's one outside-host setting sends `https://host/path?q` to `http://localhost:PORT/host/path?q`;
 * this server hands each request to the handler registered for that host. Each host family lives in a file
 * of its own beside this one and registers itself in [ReplacementServer.start]. Nothing here is canned: the
 * answers are computed from the request and from the data files in stubs/.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class ReplacementServer(val dataDir: File = File("stubs")) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val hosts = linkedMapOf<String, (Call) -> Unit>()

    val port: Int get() = http.address.port
    /** The value of the app's outside-host setting that points it at this server. */
    val baseUrl: String get() = "http://localhost:$port"

    fun host(name: String, handler: (Call) -> Unit) {
        hosts[name] = handler
    }

    fun start(): ReplacementServer {
        AppBackend(File(dataDir, "app")).register(this)
        SettingsBackend(File(dataDir, "app")).register(this)
        PartyBackend().register(this)
        SkipSegmentsHost(File(dataDir, "skip-segments.json")).register(this)
        AudiusHost(Catalog(File(dataDir, "catalog.json"))).register(this)
        MusicBrainzHost(Catalog(File(dataDir, "catalog.json"))).register(this)
        PodcastHost(Catalog(File(dataDir, "catalog.json"))).register(this)
        PlaylistImportHosts(Catalog(File(dataDir, "catalog.json"))).register(this)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange -> dispatch(exchange) }
        installCatalogHosts()
        installLyricsHosts()
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun dispatch(exchange: HttpExchange) {
        val call = Call(exchange)
        try {
            val handler = hosts[call.host]
            if (handler == null) call.text(404, "unknown host ${call.host}") else handler(call)
        } catch (e: Exception) {
            call.text(500, e.toString())
        } finally {
            exchange.close()
        }
    }
}

/** One request: the host and path it was sent to, its query, its body, and ways to answer it. */
class Call(val exchange: HttpExchange) {
    private val segments = exchange.requestURI.rawPath.trimStart('/').split('/', limit = 2)
    val host: String = segments[0]
    val path: String = "/" + segments.getOrElse(1) { "" }
    val method: String = exchange.requestMethod
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun bytes(status: Int, data: ByteArray, contentType: String) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) exchange.responseBody.use { it.write(data) }
    }

    fun text(status: Int, text: String, contentType: String = "text/plain; charset=utf-8") =
        bytes(status, text.toByteArray(), contentType)

    /** Answers JSON: [json] is a string already serialised (org.json or Gson). */
    fun json(status: Int, json: String) = text(status, json, "application/json; charset=utf-8")
}

/**
 * Runs one [ReplacementServer] around a test class and points the app's outside-host setting at it. With
 * [prepare], the server reads a copy of stubs/ that [prepare] has changed, so the class can edit its data.
 */
class ReplacementServerRule(private val prepare: ((File) -> Unit)? = null) : org.junit.rules.ExternalResource() {
    lateinit var dataDir: File
    private lateinit var server: ReplacementServer

    override fun before() {
        dataDir = File("stubs")
        if (prepare != null) {
            dataDir = java.nio.file.Files.createTempDirectory("stubs").toFile()
            File("stubs").copyRecursively(dataDir, overwrite = true)
            prepare.invoke(dataDir)
        }
        server = ReplacementServer(dataDir).start()
        System.setProperty(com.fentafen.AppDependencies.OUTSIDE_HOST_BASE, server.baseUrl)
    }

    override fun after() {
        server.stop()
        System.clearProperty(com.fentafen.AppDependencies.OUTSIDE_HOST_BASE)
        if (prepare != null) dataDir.deleteRecursively()
    }
}
