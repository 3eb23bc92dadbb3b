// Stand-in for the ad server ("Flint", the server of flipboard.service.FlintNetwork, reached through the
// `adserver_baseurl` setting): a small replacement on 127.0.0.1 for tests and local runs. It answers an ad
// query with no ad unless an ad was given to it (addAd), each given ad going to one query in the order
// given, and records the queries, impressions, clicks and metrics it receives.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FlintServer private constructor() {

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "flint-server").apply { isDaemon = true } }
    private val gson = Gson()
    private val ads = ArrayDeque<JsonObject>()
    private val collections = HashMap<String, JsonArray>()
    private val received = mutableListOf<Pair<String, Map<String, List<String>>>>()

    /** The address to put in the `adserver_baseurl` setting. */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    init {
        http.executor = executor
        http.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            val query = parse(ex.requestURI.rawQuery)
            val (status, body) = synchronized(this) { answer(path, query) }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    private fun answer(path: String, query: Map<String, List<String>>): Pair<Int, String> {
        val kind = when (path) {
            "v1/ads/query" -> "query"
            "v1/ads/impression" -> "impression"
            "v1/ads/click" -> "click"
            "v1/ads/metric" -> "metric"
            "v1/promoted_collection" -> "promoted_collection"
            // The addresses a VAST ad gives for its playback events (vast/start, vast/complete, ...).
            else -> if (path.startsWith("vast/")) "tracking" else return 404 to """{"ads":[]}"""
        }
        received += kind to if (kind == "tracking") query + ("event" to listOf(path.removePrefix("vast/"))) else query
        // An ad query can carry the impression of the ad seen last.
        if (kind == "query" && query["impression_value"] != null) {
            received += "impression" to mapOf("impression_value" to query["impression_value"]!!, "event" to query["impression_event"].orEmpty(),
                    "time" to query["impression_time"].orEmpty())
        }
        return when (kind) {
            "query" -> 200 to gson.toJson(JsonObject().apply { add("ads", JsonArray().apply { ads.removeFirstOrNull()?.let { add(it) } }) })
            "promoted_collection" -> 200 to gson.toJson(JsonObject().apply { add("stream", collections[query["id"]?.firstOrNull()] ?: JsonArray()) })
            else -> 200 to "{}"
        }
    }

    /** Gives the server an ad (a flipboard.model.Ad as JSON) for the next ad query that has none yet. */
    @Synchronized
    fun addAd(adJson: String) {
        ads.addLast(JsonParser.parseString(adJson).asJsonObject)
    }

    /** Gives the server the items (a JSON array of feed items) of the promoted collection [id]. */
    @Synchronized
    fun addPromotedCollection(id: String, itemsJson: String) {
        collections[id] = JsonParser.parseString(itemsJson).asJsonArray
    }

    /** The query parameters of the requests of one kind received so far: "query", "impression", "click", "metric", "promoted_collection", "tracking" (with the VAST event as "event"). */
    @Synchronized
    fun received(kind: String): List<Map<String, List<String>>> = received.filter { it.first == kind }.map { it.second }

    val impressions: List<Map<String, List<String>>> get() = received("impression")
    val clicks: List<Map<String, List<String>>> get() = received("click")
    val metrics: List<Map<String, List<String>>> get() = received("metric")

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    companion object {
        /** Starts a server on a free port of 127.0.0.1 with no ads. */
        @JvmStatic
        fun start(): FlintServer = FlintServer()

        private fun parse(raw: String?): Map<String, List<String>> {
            val map = LinkedHashMap<String, MutableList<String>>()
            raw?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
                val i = pair.indexOf('=')
                val key = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
                map.getOrPut(key) { mutableListOf() }.add(if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8"))
            }
            return map
        }
    }
}
