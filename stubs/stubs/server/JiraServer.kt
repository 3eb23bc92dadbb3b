// Stand-in for the issue tracker's REST API (the "rest/api/2/" paths that flipboard.service.JiraClient
// calls, reached through the `jira_baseurl` setting): a small replacement on 127.0.0.1 for tests and local
// runs. It keeps its users (addUser) and the issues created on it in memory: a user search answers the
// users whose name or e-mail address starts with the query, an issue is created for a known reporter in a
// known project with a summary (else refused with the tracker's error messages), and an issue's
// attachments are kept by file name.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class JiraServer private constructor() {

    /** A user of the tracker. */
    class User(val name: String, val emailAddress: String)

    /** A created issue: its key, the fields sent, and the attachments by file name. */
    class Issue(val key: String, val fields: JsonObject) {
        val attachments = LinkedHashMap<String, ByteArray>()
    }

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "jira-server").apply { isDaemon = true } }
    private val gson = Gson()
    private val users = mutableListOf<User>()
    private val created = mutableListOf<Issue>()
    /**
     * Only these project keys exist in this stub. A real Jira knows whatever projects are set up
     * on it, and refuses any other key.
     */
    private val projects = setOf("FL", "AML", "LOC", "APCR")

    /** The address to put in the `jira_baseurl` setting. */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/rest/api/2/"

    init {
        http.executor = executor
        http.createContext("/rest/api/2/") { ex ->
            val path = ex.requestURI.path.removePrefix("/rest/api/2/")
            val (status, body) = synchronized(this) { answer(ex, path) }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    private fun answer(ex: HttpExchange, path: String): Pair<Int, String> {
        val attachments = Regex("issue/([^/]+)/attachments").matchEntire(path)
        return when {
            ex.requestMethod == "GET" && path == "user/search" -> searchUsers(parse(ex.requestURI.rawQuery)["username"].orEmpty())
            ex.requestMethod == "POST" && path == "issue" -> createIssue(JsonParser.parseString(String(ex.requestBody.readBytes())).asJsonObject)
            ex.requestMethod == "POST" && attachments != null -> attach(ex, attachments.groupValues[1])
            else -> 404 to errors("Not found: $path")
        }
    }

    private fun searchUsers(query: String): Pair<Int, String> {
        if (query.isBlank()) {
            return 400 to errors("The username query parameter was not provided")
        }
        val found = JsonArray()
        users.filter { it.name.startsWith(query, ignoreCase = true) || it.emailAddress.startsWith(query, ignoreCase = true) }.forEach {
            found.add(JsonObject().apply {
                addProperty("key", it.name)
                addProperty("name", it.name)
                addProperty("emailAddress", it.emailAddress)
            })
        }
        return 200 to gson.toJson(found)
    }

    private fun createIssue(request: JsonObject): Pair<Int, String> {
        val fields = request.getAsJsonObject("fields") ?: return 400 to errors("No fields given")
        val project = fields.getAsJsonObject("project")?.get("key")?.asString
        val reporter = fields.getAsJsonObject("reporter")?.get("name")?.asString
        val messages = mutableListOf<String>()
        if (project !in projects) messages += "Project '$project' does not exist."
        if (users.none { it.name == reporter }) messages += "The reporter specified is not a user."
        // Only project, reporter and summary are checked here. Jira also refuses a new issue that
        // gives no issue type.
        if (fields.get("summary")?.asString.isNullOrBlank()) messages += "You must specify a summary of the issue."
        if (messages.isNotEmpty()) {
            return 400 to errors(*messages.toTypedArray())
        }
        val id = 10000 + created.size + 1
        val issue = Issue("$project-${created.count { it.key.startsWith("$project-") } + 1}", fields)
        created += issue
        return 201 to gson.toJson(JsonObject().apply {
            addProperty("id", id.toString())
            addProperty("key", issue.key)
            addProperty("self", "${baseUrl}issue/$id")
        })
    }

    /** Multipart upload of files to an issue; the tracker wants the no-XSRF-check header. */
    private fun attach(ex: HttpExchange, key: String): Pair<Int, String> {
        val issue = created.firstOrNull { it.key == key } ?: return 404 to errors("Issue Does Not Exist")
        if (ex.requestHeaders.getFirst("X-Atlassian-Token") != "nocheck") {
            return 403 to errors("XSRF check failed")
        }
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) {
            return 400 to errors("Not a multipart request")
        }
        val answer = JsonArray()
        parts(ex.requestBody.readBytes(), boundary).forEach { (filename, content) ->
            issue.attachments[filename] = content
            answer.add(JsonObject().apply {
                addProperty("filename", filename)
                addProperty("size", content.size.toString())
                addProperty("created", System.currentTimeMillis().toString())
                addProperty("content", "${baseUrl}attachment/${issue.key}/$filename")
                addProperty("self", "${baseUrl}attachment/${issue.key}/$filename")
            })
        }
        return 200 to gson.toJson(answer)
    }

    /** The (file name, content) of each file part of a multipart body. */
    private fun parts(body: ByteArray, boundary: String): List<Pair<String, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val headers = part.substring(0, headerEnd)
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            filename to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun errors(vararg messages: String): String =
            gson.toJson(JsonObject().apply {
                add("errorMessages", JsonArray().apply { messages.forEach { add(it) } })
                add("errors", JsonObject())
            })

    /** Makes [name] a user of the tracker. */
    @Synchronized
    fun addUser(name: String, emailAddress: String) {
        users += User(name, emailAddress)
    }

    /** The issues created so far, oldest first. */
    @Synchronized
    fun issues(): List<Issue> = created.toList()

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    companion object {
        /** Starts a tracker on a free port of 127.0.0.1 with no users and no issues. */
        @JvmStatic
        fun start(): JiraServer = JiraServer()

        private fun parse(raw: String?): Map<String, String> =
                raw?.split('&')?.filter { it.isNotEmpty() }?.associate { pair ->
                    val i = pair.indexOf('=')
                    URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8") to
                            (if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8"))
                } ?: emptyMap()
    }
}
