// Stand-in for the app's usage server (the address of ServiceConfig.usageV2Host, set through the
// `usage_baseurl` setting): a small replacement on 127.0.0.1 for tests and local runs. It takes the
// JSON arrays of usage events the app posts and keeps every event in memory, in the order received.
// Told to refuse (refuseNext), it answers the next posts with an error and keeps nothing of them.
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UsageServer private constructor() {

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "usage-server").apply { isDaemon = true } }
    private val events = mutableListOf<JsonObject>()
    private var refusals = 0

    /** How many posts were refused so far. */
    @Volatile
    var refused = 0
        private set

    /** The address to put in the `usage_baseurl` setting. */
    val url: String = "http://127.0.0.1:${http.address.port}/v2/usage"

    init {
        http.executor = executor
        http.createContext("/") { ex ->
            val body = String(ex.requestBody.readBytes(), Charsets.UTF_8)
            val status = synchronized(this) { take(ex.requestMethod, ex.requestURI.path, body) }
            ex.sendResponseHeaders(status, -1)
            ex.close()
        }
        http.start()
    }

    private fun take(method: String, path: String, body: String): Int {
        if (method != "POST" || path != "/v2/usage") return 404
        if (refusals > 0) {
            refusals--
            refused++
            return 503
        }
        val posted = runCatching { JsonParser.parseString(body) }.getOrNull()
        if (posted == null || !posted.isJsonArray) return 400
        posted.asJsonArray.forEach { if (it.isJsonObject) events += it.asJsonObject }
        return 200
    }

    /** Every event received so far. */
    @Synchronized
    fun events(): List<JsonObject> = events.toList()

    /** The events received so far with this event_action. */
    fun events(action: String): List<JsonObject> = events().filter { it.get("event_action")?.asString == action }

    /** Answers the next [count] posts with an error (503), keeping none of their events. */
    @Synchronized
    fun refuseNext(count: Int) {
        refusals = count
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    companion object {
        /** Starts a server on a free port of 127.0.0.1 holding no events. */
        @JvmStatic
        fun start(): UsageServer = UsageServer()
    }
}
