// Stand-in for the app's own API server ("flap", the server of flipboard.service.FlapNetwork, reached
// through the `server_baseurl` setting): a small working replacement on 127.0.0.1 for tests and local
// runs. It keeps users, their followed sections, sections with their items, magazines, boards, likes,
// comments, blocks, flags and sign-in tokens in memory, seeded from a JSON data file (stubs/flap-data.json),
// and computes every answer from that state.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class FlapServer private constructor(dataText: String) {

    /**
     * Port 0 lets the system pick any free port, and binding to the loopback address means only
     * programs on the same machine can connect. baseUrl is built from whichever port was picked,
     * so the address differs on every start.
     */
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "flap-server").apply { isDaemon = true } }

    /** The address to put in the `server_baseurl` setting. */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    private class Sec(val id: String, o: JsonObject) {
        var title = o.str("title")
        val feedType = o.str("feedType")
        val service = o.str("service") ?: "flipboard"
        var description = o.str("description")
        val imageURL = o.str("imageURL")
        val recommended = o.bool("recommended")
        val customizationType = o.str("customizationType")
        val topics = o.strs("topics")
        val owner = o.str("owner")
        val contributors = o.strs("contributors").toMutableSet()
        val community = o.bool("community")
        val isPrivate = o.bool("private")
        val boardId = o.str("boardId")
        var rootTopic = o.str("rootTopic")
        var parts = o.strs("sections")
        /** The sponsor of a sponsored section, as the section's meta names it. */
        val sponsoredAuthor = o.get("sponsoredAuthor")
        /** Whether the section is shown on a dark background, or in a theme of its own. */
        val useDarkTheme = o.bool("useDarkTheme")
        val themeOverride = o.str("themeOverride")
        val items = mutableListOf<JsonObject>()
    }

    /** A user: an account, or the anonymous user of one device (uid "0", [key] "device:<udid>"). */
    private class Account(val uid: String, val key: String, var email: String?, var username: String?, var name: String?, var password: String?) {
        var confirmedEmail = false
        val followed = mutableListOf<String>()
        val followedAt = HashMap<String, Long>()
        var state = JsonObject()
        val services = LinkedHashMap<String, String>()
        val readLater = LinkedHashMap<String, String>()
        val savedUrls = mutableListOf<String>()
        val blocked = mutableSetOf<String>()
        /** What the user asked not to see: "item:<id>", "url:<url>", "topic:<id>", "user:<uid>", "comment:<id>". */
        val hidden = mutableSetOf<String>()
        val sso = HashMap<String, String>()
        var confirmationsSent = 0
        var notificationsSeen = 0L
        /** The push tokens registered for the user's devices. */
        val pushTokens = mutableSetOf<String>()
        val hasAccount get() = uid != "0"
        val screenName get() = username ?: email?.substringBefore('@')
    }

    private class Page(val title: String?, val imageURL: String?, val meta: JsonObject, val items: List<JsonObject>)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val gson = Gson()
    private val started = now()
    private val pageSize: Int
    private val config = HashMap<String, String>()
    private val sections = LinkedHashMap<String, Sec>()
    private val accounts = LinkedHashMap<String, Account>()
    private val devices = HashMap<String, Account>()
    private val likes = HashMap<String, LinkedHashMap<String, Long>>()
    private val comments = HashMap<String, MutableList<JsonObject>>()
    private val votes = HashMap<String, HashMap<String, String>>()
    private val shortLinks = LinkedHashMap<String, String>()
    private val images = HashMap<String, ByteArray>()
    private var lastId = 5000L

    /** The e-mail address and password of the first user of the data file, an account to sign in with. */
    val seededUserEmail: String
    val seededUserPassword: String

    init {
        val data = JsonParser.parseString(dataText.replace("{base}", baseUrl)).asJsonObject
        pageSize = data.get("pageSize")?.asInt ?: 10
        data.getAsJsonObject("config")?.entrySet()?.forEach { (name, value) -> config[name] = gson.toJson(value) }
        val users = data.getAsJsonArray("users")?.map { it.asJsonObject }.orEmpty()
        seededUserEmail = users.first().str("email")!!
        seededUserPassword = users.first().str("password")!!
        for (u in users) {
            val uid = u.str("userid")!!
            val account = Account(uid, uid, u.str("email"), u.str("username"), u.str("name"), u.str("password"))
            account.confirmedEmail = u.bool("confirmedEmail")
            u.getAsJsonObject("ssoTokens")?.entrySet()?.forEach { (service, token) -> account.sso[service] = token.asString }
            account.blocked += u.strs("blocked")
            accounts[uid] = account
        }
        for (s in data.getAsJsonArray("sections")?.map { it.asJsonObject }.orEmpty()) {
            val sec = Sec(s.str("remoteid")!!, s)
            sections[sec.id] = sec
            for (item in s.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty()) {
                val id = item.str("id")!!
                if (!item.has("sectionID")) item.addProperty("sectionID", sec.id)
                if (!item.has("flipboardSocialId")) item.addProperty("flipboardSocialId", id)
                if (sec.feedType == "topic" && !item.has("sectionLinks")) {
                    item.add("sectionLinks", arr(listOf(obj("type" to "topic", "remoteid" to sec.id, "title" to sec.title, "feedType" to "topic"))))
                }
                item.remove("comments")?.asJsonArray?.forEach { c ->
                    val comment = c.asJsonObject
                    val author = accounts[comment.str("userid")]
                    comment.addProperty("type", "comment")
                    comment.addProperty("service", "flipboard")
                    author?.let { comment.addProperty("authorDisplayName", it.name); comment.addProperty("authorUsername", it.screenName); comment.add("sectionLinks", arr(listOf(authorLink(it)))) }
                    comments.getOrPut(id) { mutableListOf() }.add(comment)
                }
                sec.items.add(item)
            }
        }
        for (u in users) {
            val account = accounts[u.str("userid")]!!
            for (id in u.strs("sections")) {
                require(followable(id)) { "user ${account.uid} follows unknown section $id" }
                account.followed += id
                account.followedAt[id] = started
            }
        }
        http.executor = executor
        http.createContext("/") { ex ->
            val reply = try {
                val query = Params(ex.requestURI.rawQuery)
                val form = Params(if (ex.requestMethod == "POST") String(ex.requestBody.readBytes(), Charsets.UTF_8) else null)
                // Requests are handled one at a time under the server's own lock, so two requests
                // never change the in-memory maps at once. Any exception thrown inside route is
                // turned into a 500 answer with error code 1500 instead of a call-specific error.
                synchronized(this) { route(ex.requestURI.path.removePrefix("/"), query, form) }
            } catch (e: Exception) {
                json(obj("success" to false, "errormessage" to e.toString(), "errorcode" to 1500), 500)
            }
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        }
        http.start()
    }

    /** The push tokens registered for the account [uid]. */
    @Synchronized
    fun pushTokens(uid: String): Set<String> = accounts[uid]?.pushTokens?.toSet().orEmpty()

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    // ---- requests

    private class Params(raw: String?) {
        private val map = LinkedHashMap<String, MutableList<String>>()

        init {
            raw?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
                val i = pair.indexOf('=')
                val key = decode(if (i < 0) pair else pair.substring(0, i))
                map.getOrPut(key) { mutableListOf() }.add(if (i < 0) "" else decode(pair.substring(i + 1)))
            }
        }

        fun all(key: String): List<String> = map[key].orEmpty()
        operator fun get(key: String): String? = map[key]?.firstOrNull()

        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    }

    private fun route(path: String, q: Params, f: Params): Reply {
        if (path.startsWith("images/")) return image(path.removePrefix("images/"))
        // This stub serves article and web pages itself. It builds them from the seeded item whose
        // sourceURL equals the requested address, whereas real articles live on their publishers'
        // own sites.
        if (path.startsWith("articles/")) return article(path)
        if (path.startsWith("v1/static/")) {
            return config[path.removePrefix("v1/static/")]?.let { Reply(200, it.toByteArray()) } ?: notFound("There is no file $path")
        }
        if (path.startsWith("web/")) return webPage(path)
        val udid = q["udid"] ?: return json(obj("success" to false, "errormessage" to "No device id", "errorcode" to 1100), 400)
        val device = devices.getOrPut(udid) { Account("0", "device:$udid", null, null, null, null) }
        // FlapClient appends the caller's userid after any userid the call itself carries (getFollowers).
        val uid = q.all("userid").lastOrNull()
        val me = if (uid == null || uid == "0") device else accounts[uid]
                ?: return json(obj("success" to false, "errormessage" to "There is no user $uid", "errorcode" to 1101), 403)
        return when (path) {
            "v1/users/login" -> login(f["email"], f["password"])
            "v1/users/connect" -> connect(f["username"], f["password"], f["realName"], device)
            "v1/users/loginWithSsoToken" -> accounts.values.firstOrNull { f["token"] != null && it.sso[f["service"]] == f["token"] }
                    ?.let { userInfo(it, true) } ?: json(obj("success" to false, "errorcode" to 1102, "errormessage" to "No account is linked to this ${f["service"]} sign-in"))
            "v1/users/connectWithSsoToken" -> connectSso(f["service"], f["token"], me, device)
            "v1/users/sendConfirmationEmail" -> if (me.email == null) fail("There is no e-mail address to confirm") else { me.confirmationsSent++; result() }
            "v1/users/toc" -> json(obj("sections" to arr(me.followed.mapNotNull { toc(it) }), "magazines" to arr(magazinesOf(me).map { magazine(it) }),
                    "unreadNotificationsCount" to notifications(me).count { it.get("dateCreated").asLong > me.notificationsSeen }))
            "v1/users/follow" -> follow(me, f.all("sections"))
            "v1/users/unfollow" -> f.all("sections").firstOrNull { it !in me.followed }?.let { fail("You do not follow $it") }
                    ?: result().also { me.followed.removeAll(f.all("sections")) }
            "v1/users/moveSection" -> {
                val ordered = f.all("sections").filter { it in me.followed }.distinct()
                val rest = me.followed - ordered
                me.followed.clear()
                me.followed += ordered + rest
                result()
            }
            "v1/users/state" -> {
                val state = f["state"]?.let { runCatching { JsonParser.parseString(it) }.getOrNull() } as? JsonObject
                        ?: return json(obj("success" to false, "errormessage" to "state is not a JSON object", "errorcode" to 1100), 400)
                me.state = state
                json(state)
            }
            "v1/users/communities" -> json(arr(magazinesOf(me).filter { it.community }.map { magazine(it) }))
            "v1/sections/feed" -> feed(me, q["section"], q["pageKey"], q["limit"]?.toIntOrNull())
            "v1/sections/contentGuide" -> contentGuide(q["section"])
            "v1/sections/communityMembers" -> {
                val group = sections[q["section"]]?.takeIf { it.community } ?: return notFound("There is no group ${q["section"]}")
                val owner = listOfNotNull(group.owner)
                val people = if (q["type"] == "experts") owner
                        else (owner + group.contributors + accounts.values.filter { group.id in it.followed }.map { it.uid }).distinct()
                val start = q["pageKey"]?.toIntOrNull() ?: 0
                val end = minOf(people.size, start + pageSize)
                json(obj("items" to arr(people.drop(start).take(end - start).mapNotNull { accounts[it] }.map { a ->
                    obj("type" to "member", "service" to "flipboard", "userid" to a.uid, "authorDisplayName" to a.name, "authorUsername" to a.screenName,
                            "authorDescription" to if (a.uid == group.owner) "Leads ${group.title}" else "Member", "sectionLinks" to arr(listOf(authorLink(a))))
                }), "pageKey" to if (end < people.size) end.toString() else null))
            }
            "v1/sections/contributors" -> {
                val mag = sections[q["section"]]?.takeIf { it.feedType == "magazine" } ?: return notFound("There is no magazine ${q["section"]}")
                json(obj("items" to arr((listOfNotNull(mag.owner) + mag.contributors).distinct().mapNotNull { accounts[it] }.map { authorLink(it) })))
            }
            "v1/sections/shareUrl" -> {
                val id = q["section"]
                if (id == null || page(me, id) == null) return notFound("There is no section $id")
                val long = "${baseUrl}section?id=${URLEncoder.encode(id, "UTF-8")}"
                val short = shortLinks.entries.firstOrNull { it.value == long }?.key ?: "${baseUrl}s/${shortLinks.size + 1}".also { shortLinks[it] = long }
                json(obj("url" to short))
            }
            "v1/sections/search" -> search(q["q"].orEmpty().trim())
            "v1/sections/editMagazine" -> {
                val mag = sections[f["section"]]?.takeIf { it.feedType == "magazine" } ?: return fail("There is no magazine ${f["section"]}")
                if (mag.owner != me.uid) return fail("Only the owner can edit ${mag.title}", 1103)
                if (f["title"].isNullOrBlank()) return fail("A magazine needs a title")
                mag.title = f["title"]
                mag.description = f["description"]
                result()
            }
            "v1/sections/createMagazine" -> {
                if (!me.hasAccount) return fail("Magazines need an account", 1110)
                if (f["title"].isNullOrBlank()) return fail("A magazine needs a title")
                val mag = Sec("flipboard/magazine%2F${++lastId}", obj("title" to f["title"], "description" to f["description"], "feedType" to "magazine",
                        "owner" to me.uid, "private" to (f["magazineVisibility"] == "private")))
                sections[mag.id] = mag
                json(obj("success" to true, "magazine" to magazine(mag)))
            }
            "v1/sections/removeContributor" -> {
                val mag = sections[f["section"]]?.takeIf { it.feedType == "magazine" } ?: return fail("There is no magazine ${f["section"]}")
                val who = f["userid"]
                if (who == null || who !in mag.contributors) return fail("$who is not a contributor of ${mag.title}")
                if (me.uid != who && me.uid != mag.owner) return fail("Only the owner can remove contributors", 1103)
                mag.contributors.remove(who)
                result()
            }
            "v1/sections/contributorInviteLink" -> {
                val mag = sections[q["section"]]?.takeIf { it.feedType == "magazine" } ?: return notFound("There is no magazine ${q["section"]}")
                if (mag.owner != me.uid) return fail("Only the owner can invite to ${mag.title}", 1103)
                json(obj("url" to "${baseUrl}invite?section=${URLEncoder.encode(mag.id, "UTF-8")}"))
            }
            "v1/boards/recommended" -> json(obj("editorialResults" to arr(sections.values.filter { it.recommended }.map {
                obj("remoteid" to it.id, "title" to it.title, "service" to it.service, "feedType" to it.feedType, "customizationType" to it.customizationType)
            })))
            "v1/boards" -> json(obj("results" to arr(sections.values.filter { it.feedType == "board" && it.owner == me.uid }.mapNotNull { toc(it.id) })))
            "v1/boards/create" -> {
                if (!me.hasAccount) return fail("Boards need an account", 1110)
                val root = sections[f["rootTopic"]] ?: return fail("There is no topic ${f["rootTopic"]}")
                f.all("sections").firstOrNull { it !in sections }?.let { return fail("There is no section $it") }
                val n = ++lastId
                val board = Sec("flipboard/board%2F$n", obj("title" to (f["title"] ?: root.title), "feedType" to "board", "owner" to me.uid,
                        "boardId" to n.toString(), "rootTopic" to root.id, "sections" to arr(f.all("sections").distinct().map { JsonPrimitive(it) })))
                sections[board.id] = board
                json(obj("results" to arr(listOfNotNull(toc(board.id)))))
            }
            "v1/boards/createBag" -> {
                if (!me.hasAccount) return fail("Boards need an account", 1110)
                if (f["title"].isNullOrBlank()) return fail("A board needs a title")
                if (f.all("sections").isEmpty()) return fail("A board needs sources")
                f.all("sections").firstOrNull { it !in sections }?.let { return fail("There is no section $it") }
                val n = ++lastId
                val board = Sec("flipboard/board%2F$n", obj("title" to f["title"], "description" to f["description"], "feedType" to "board", "owner" to me.uid,
                        "boardId" to n.toString(), "sections" to arr(f.all("sections").distinct().map { JsonPrimitive(it) })))
                sections[board.id] = board
                json(obj("results" to arr(listOfNotNull(toc(board.id)))))
            }
            "v1/boards/update" -> {
                val board = sections[f["section"]]?.takeIf { it.feedType == "board" && it.owner == me.uid } ?: return fail("You have no board ${f["section"]}")
                f.all("sections").firstOrNull { it !in sections }?.let { return fail("There is no section $it") }
                board.parts = f.all("sections").distinct()
                json(obj("results" to arr(listOfNotNull(toc(board.id)))))
            }
            "v1/boards/updateSections" -> {
                val board = sections.values.firstOrNull { it.feedType == "board" && it.boardId == f["boardId"] && it.owner == me.uid }
                        ?: return fail("You have no board ${f["boardId"]}")
                board.parts = (board.parts - f.all("remove").toSet() + f.all("add")).distinct()
                json(obj("results" to arr(listOfNotNull(toc(board.id)))))
            }
            "v1/curator/remove", "v1/curator/promoteToCover" -> {
                val mag = sections[f["section"]] ?: return fail("There is no magazine ${f["section"]}")
                if (me.uid != mag.owner) return fail("You do not own ${mag.title}", 1103)
                val item = mag.items.firstOrNull { it.str("id") == f["oid"] || it.str("flipboardSocialId") == f["oid"] }
                        ?: return fail("There is no item ${f["oid"]} in ${mag.title}")
                mag.items.remove(item)
                if (path.endsWith("promoteToCover")) mag.items.add(0, item)
                result()
            }
            "v1/social/commentary" -> commentary(me, q.all("oid"))
            "v1/social/reply" -> {
                if (!me.hasAccount) return fail("Commenting needs an account", 1110)
                val item = findItem(f["oid"]) ?: return fail("There is no item ${f["oid"]}")
                val text = f["text"]?.takeIf { it.isNotBlank() } ?: return fail("Nothing to say")
                val list = comments.getOrPut(item.str("id")!!) { mutableListOf() }
                val replyTo = f["replyTo"]
                if (replyTo != null && list.none { it.str("id") == replyTo }) return fail("There is no comment $replyTo")
                list += obj("type" to "comment", "service" to "flipboard", "id" to "comment-${++lastId}", "userid" to me.uid, "text" to text,
                        "authorDisplayName" to me.name, "authorUsername" to me.screenName, "dateCreated" to now(), "inReplyTo" to replyTo,
                        "sectionLinks" to arr(listOf(authorLink(me))))
                result()
            }
            "v1/social/deleteComment" -> {
                val list = findItem(f["oid"])?.let { comments[it.str("id")] } ?: return fail("There is no item ${f["oid"]}")
                val comment = list.firstOrNull { it.str("id") == f["commentid"] } ?: return fail("There is no comment ${f["commentid"]}")
                if (comment.str("userid") != me.uid) return fail("You can only delete your own comments", 1103)
                list.remove(comment)
                result()
            }
            "v1/social/followers" -> {
                val who = q.all("userid").firstOrNull()?.let { accounts[it] } ?: return notFound("There is no user ${q.all("userid").firstOrNull()}")
                val all = followersOf(who.uid)
                val start = q["pageKey"]?.toIntOrNull() ?: 0
                val end = minOf(all.size, start + pageSize)
                json(obj("items" to arr(all.drop(start).take(end - start).map { authorLink(it) }), "pageKey" to if (end < all.size) end.toString() else null))
            }
            "v1/social/suggestedUsers" -> {
                val who = q.all("userid").firstOrNull()?.let { accounts[it] } ?: return notFound("There is no user ${q.all("userid").firstOrNull()}")
                json(obj("items" to arr(accounts.values.filter { it.uid != who.uid && PROFILE + it.uid !in who.followed && it.uid !in who.blocked }.map { authorLink(it) })))
            }
            "v1/social/like" -> {
                val item = findItem(f["oid"]) ?: return fail("There is no item ${f["oid"]}")
                val id = item.str("id")!!
                if (f["like"] == "true") likes.getOrPut(id) { LinkedHashMap() }[me.key] = now() else likes[id]?.remove(me.key)
                result()
            }
            "v1/social/voteComment" -> {
                val id = f["commentid"]
                if (comments.values.none { list -> list.any { it.str("id") == id } }) return fail("There is no comment $id")
                val byUser = votes.getOrPut(id!!) { HashMap() }
                if (f["vote"] == "NONE") byUser.remove(me.key) else byUser[me.key] = f["vote"].orEmpty()
                result()
            }
            "v1/social/flagComment" -> {
                val id = f["commentid"]
                if (comments[f["oid"]].orEmpty().none { it.str("id") == id }) return fail("There is no comment $id on ${f["oid"]}")
                me.hidden += "comment:$id"
                result()
            }
            "v1/social/flagUser" -> accounts[f["userid"]]?.let { me.hidden += "user:${it.uid}"; result() } ?: fail("There is no user ${f["userid"]}")
            "v1/social/block", "v1/social/unblock" -> {
                val ids = f.all("userids")
                ids.firstOrNull { it !in accounts }?.let { return fail("There is no user $it") }
                if (path.endsWith("unblock")) me.blocked.removeAll(ids) else me.blocked.addAll(ids)
                result()
            }
            "v1/social/blocks" -> json(obj("items" to arr(me.blocked.mapNotNull { accounts[it] }.map { authorLink(it) })))
            "v1/social/compose" -> compose(me, f)
            "v1/social/uploadImage" -> {
                if (!me.hasAccount) return fail("Flipping needs an account", 1110)
                val png = runCatching { java.util.Base64.getDecoder().decode(f["image"].orEmpty()) }.getOrNull()
                        ?.takeIf { it.isNotEmpty() } ?: return fail("There is no picture")
                val name = "upload-${++lastId}.png"
                images[name] = png
                json(obj("success" to true, "url" to "${baseUrl}images/$name"))
            }
            "v1/social/readLater" -> {
                val service = f["service"]
                if (service == null || service !in me.readLater) return fail("You are not signed in to $service", 1120)
                me.savedUrls += f["url"] ?: return fail("No link to save")
                result()
            }
            "v1/social/flagItem" -> {
                val item = findItem(f["oid"])
                when {
                    item != null -> me.hidden += "item:${item.str("id")}"
                    f["url"] != null -> me.hidden += "url:${f["url"]}"
                    else -> return fail("There is no item ${f["oid"]}")
                }
                result()
            }
            "v1/social/negativePreferences" -> {
                val key = "${f["type"]}:${f["value"] ?: return fail("Nothing to show less of")}"
                if (f["undo"] == "true") me.hidden.remove(key) else me.hidden.add(key)
                result()
            }
            "v1/users/loginService" -> loginService(me, f["service"], f["username"], f["password"])
            "v1/users/logoutService" -> if (me.services.remove(f["service"]) == null && me.readLater.remove(f["service"]) == null)
                fail("You are not signed in to ${f["service"]}") else userInfo(me, true)
            "v1/social/lengthenUrl" -> json(obj("result" to (shortLinks[q["url"]] ?: q["url"])))
            "v1/users/registerNotificationToken" -> when {
                !me.hasAccount -> fail("Sign in to get notifications")
                f["token"].isNullOrBlank() -> fail("No token")
                else -> { me.pushTokens += f["token"]!!; result() }
            }
            "v1/users/unregisterNotificationToken" -> {
                val who = accounts[f["userid"]] ?: return fail("There is no user ${f["userid"]}")
                if (f["token"] == null) who.pushTokens.clear() else who.pushTokens.remove(f["token"])
                result()
            }
            else -> notFound("There is no call $path")
        }
    }

    // ---- accounts

    private fun findAccount(name: String?) = accounts.values.firstOrNull { name != null && (name.equals(it.email, true) || name.equals(it.username, true)) }

    private fun login(email: String?, password: String?): Reply {
        val account = findAccount(email) ?: return json(obj("success" to false, "errorcode" to 1102, "errormessage" to "There is no account for $email"))
        if (account.password == null || account.password != password) {
            return json(obj("success" to false, "errorcode" to 1107, "errormessage" to "The password is not correct", "loginDetails" to obj("error" to 3111)))
        }
        return userInfo(account, true)
    }

    /** Signs in to the account of [name], or makes it (an e-mail address or a user name) when there is none. */
    private fun connect(name: String?, password: String?, realName: String?, device: Account): Reply {
        if (name.isNullOrBlank() || password.isNullOrEmpty()) return fail("An e-mail address or user name and a password are needed")
        if (findAccount(name) != null) return login(name, password)
        val uid = (++lastId).toString()
        val account = Account(uid, uid, name.takeIf { '@' in it }, name.takeIf { '@' !in it }, realName ?: name.substringBefore('@'), password)
        return userInfo(adopt(account, device), false)
    }

    private fun connectSso(service: String?, token: String?, me: Account, device: Account): Reply {
        if (service.isNullOrBlank() || token.isNullOrBlank()) return fail("A service and a token are needed")
        accounts.values.firstOrNull { it.sso[service] == token }?.let { return userInfo(it, true) }
        if (me.hasAccount) {
            me.sso[service] = token
            return userInfo(me, true)
        }
        val uid = (++lastId).toString()
        val account = Account(uid, uid, null, null, null, null).apply { sso[service] = token }
        return userInfo(adopt(account, device), false)
    }

    /** A new account takes over what the device's anonymous user followed. */
    private fun adopt(account: Account, device: Account): Account {
        accounts[account.uid] = account
        account.followed += device.followed
        account.followedAt.putAll(device.followedAt)
        device.followed.clear()
        return account
    }

    private fun loginService(me: Account, service: String?, username: String?, password: String?): Reply {
        val services = config["services.json"]?.let { JsonParser.parseString(it).asJsonObject }
        fun ids(key: String) = services?.getAsJsonArray(key)?.mapNotNull { it.asJsonObject.str("id") }.orEmpty()
        if (service == null || service == "flipboard" || (service !in ids("services") && service !in ids("readLaterServices"))) {
            return json(obj("success" to false, "errorcode" to 1100, "errormessage" to "There is no service $service"))
        }
        if (username.isNullOrBlank() || password.isNullOrEmpty()) return json(obj("success" to false, "errorcode" to 1107, "errormessage" to "A user name and a password are needed"))
        // The other service's user name and password are taken as given and only the user name is
        // stored. No request reaches that service, so any non-blank pair signs in.
        if (service in ids("readLaterServices")) me.readLater[service] = username else me.services[service] = username
        return userInfo(me, true)
    }

    private fun userInfo(a: Account, hasToc: Boolean): Reply {
        fun service(id: String, name: String) = obj("service" to id, "userid" to name, "screenname" to name, "name" to name)
        val own = if (a.hasAccount) listOf(obj("service" to "flipboard", "userid" to a.uid, "screenname" to a.screenName, "name" to a.name,
                "email" to a.email, "confirmedEmail" to a.confirmedEmail)) else emptyList()
        return json(obj("success" to true, "userid" to a.uid, "hasToc" to hasToc,
                "myServices" to arr(own + a.services.map { (id, name) -> service(id, name) }),
                "myReadLaterServices" to arr(a.readLater.map { (id, name) -> service(id, name) }),
                "magazines" to arr(magazinesOf(a).map { magazine(it) })))
    }

    // ---- sections

    private fun followable(id: String) = id in sections || (id.startsWith(PROFILE) && id.removePrefix(PROFILE) in accounts)

    private fun follow(me: Account, ids: List<String>): Reply {
        if (ids.isEmpty()) return fail("No sections to follow")
        ids.firstOrNull { !followable(it) }?.let { return fail("There is no section $it") }
        ids.distinct().filter { it !in me.followed }.forEach {
            me.followed += it
            me.followedAt[it] = now()
        }
        return result()
    }

    private fun toc(id: String): JsonObject? {
        sections[id]?.let { s ->
            return obj("remoteid" to s.id, "title" to s.title, "service" to s.service, "feedType" to s.feedType, "description" to s.description,
                    "imageURL" to s.imageURL, "boardId" to s.boardId, "_private" to s.isPrivate)
        }
        val a = accounts[id.removePrefix(PROFILE)]?.takeIf { id.startsWith(PROFILE) } ?: return null
        return obj("remoteid" to id, "title" to a.name, "service" to "flipboard", "feedType" to "profile")
    }

    private fun magazinesOf(a: Account) = sections.values.filter { it.feedType == "magazine" && (it.owner == a.uid || a.uid in it.contributors) }

    private fun magazine(s: Sec): JsonObject {
        val owner = accounts[s.owner]
        return obj("remoteid" to s.id, "title" to s.title, "description" to s.description, "service" to s.service, "feedType" to s.feedType,
                "imageURL" to s.imageURL, "author" to obj("userid" to s.owner, "authorUsername" to owner?.screenName, "authorDisplayName" to owner?.name),
                "magazineVisibility" to if (s.isPrivate) "private" else "public")
    }

    private fun feed(me: Account, id: String?, pageKey: String?, limit: Int?): Reply {
        val page = id?.let { page(me, it) } ?: return notFound("There is no section $id")
        val start = if (pageKey == null) 0 else pageKey.toIntOrNull() ?: return json(obj("success" to false, "errormessage" to "Bad pageKey $pageKey", "errorcode" to 1100), 400)
        val items = page.items.filter { visible(me, it) }
        val end = minOf(items.size, start + (limit?.takeIf { it > 0 } ?: pageSize))
        if (id == NOTIFICATIONS && start == 0) me.notificationsSeen = now()
        val served = items.subList(minOf(start, end), end).map { item ->
            item.deepCopy().apply { addProperty("isLiked", likes[item.str("id")]?.containsKey(me.key) == true) }
        }
        return json(obj("title" to page.title, "imageURL" to page.imageURL, "meta" to page.meta, "items" to arr(served),
                "pageKey" to if (end < items.size) end.toString() else null))
    }

    private fun page(me: Account, id: String): Page? {
        sections[id]?.let { s ->
            val owner = accounts[s.owner]
            val meta = obj("description" to s.description, "rootTopic" to (s.rootTopic ?: s.id.takeIf { s.feedType == "topic" }),
                    "community" to s.community, "isMember" to (s.community && (me.uid == s.owner || me.uid in s.contributors)),
                    "magazineTarget" to s.id.removePrefix("auth/").takeIf { s.feedType == "magazine" },
                    "profileUserId" to s.owner, "profileDisplayName" to owner?.name, "authorUsername" to owner?.screenName,
                    "blocked" to (s.owner != null && s.owner in me.blocked), "sponsoredAuthor" to s.sponsoredAuthor,
                    "useDarkTheme" to s.useDarkTheme, "themeOverride" to s.themeOverride)
            return Page(s.title, s.imageURL, meta, itemsOf(me, s))
        }
        val userOf = { prefix: String -> accounts[id.removePrefix(prefix)]?.takeIf { id.startsWith(prefix) } }
        userOf(PROFILE)?.let { a ->
            val meta = obj("profileUserId" to a.uid, "profileDisplayName" to a.name, "authorUsername" to a.screenName, "blocked" to (a.uid in me.blocked),
                    "profileSectionLink" to authorLink(a))
            return Page(a.name, null, meta, allItems().filter { it.str("userid") == a.uid }.sortedByDescending { it.get("dateCreated")?.asLong ?: 0 })
        }
        userOf(LIKES)?.let { a ->
            return Page(a.name, null, obj("profileUserId" to a.uid, "profileDisplayName" to a.name), allItems().filter { likes[it.str("id")]?.containsKey(a.key) == true })
        }
        if (id.startsWith(ITEM)) return findItem(id.removePrefix(ITEM))?.let { Page(it.str("title"), null, JsonObject(), listOf(it)) }
        if (id == NOTIFICATIONS) return Page("Notifications", null, JsonObject(), notifications(me))
        return null
    }

    /** A board mixes the items of its sections; cover stories add the newest item of each followed section to their own. */
    private fun itemsOf(me: Account, s: Sec): List<JsonObject> = when {
        s.feedType == "board" -> {
            val lists = s.parts.mapNotNull { sections[it]?.items }
            (0 until (lists.maxOfOrNull { it.size } ?: 0)).flatMap { i -> lists.mapNotNull { it.getOrNull(i) } }.distinctBy { it.str("id") }
        }
        s.id == COVER_STORIES -> (s.items + me.followed.mapNotNull { sections[it] }.filter { it !== s }
                .mapNotNull { sec -> itemsOf(me, sec).firstOrNull { visible(me, it) } }).distinctBy { it.str("id") }
        else -> s.items
    }

    private fun visible(me: Account, item: JsonObject): Boolean {
        val author = item.str("userid")
        val mutedAuthors = me.state.getAsJsonArray("mutedAuthors")?.mapNotNull { (it as? JsonObject)?.str("authorID") }.orEmpty()
        return "item:${item.str("id")}" !in me.hidden && "url:${item.str("sourceURL")}" !in me.hidden &&
                item.getAsJsonArray("sectionLinks")?.none { "topic:${it.asJsonObject.str("remoteid")}" in me.hidden } != false &&
                (author == null || (author !in me.blocked && "user:$author" !in me.hidden && author !in mutedAuthors)) &&
                item.str("sourceDomain")?.let { it in me.state.strs("mutedSourceDomains") } != true
    }

    private fun allItems() = sections.values.flatMap { it.items }

    private fun findItem(id: String?) = allItems().firstOrNull { id != null && (it.str("id") == id || it.str("flipboardSocialId") == id) }

    /** Others liking the user's items and following the user's magazines or profile. */
    private fun notifications(me: Account): List<JsonObject> {
        if (!me.hasAccount) return emptyList()
        fun note(a: Account, time: Long, text: String, target: String, kind: String) = obj("type" to "status", "id" to "note-${a.uid}-$target-$time",
                "title" to text, "strippedExcerptText" to text, "text" to text, "notificationType" to kind, "dateCreated" to time, "userid" to a.uid, "authorDisplayName" to a.name,
                "sectionLinks" to arr(listOf(authorLink(a), obj("type" to "detail", "remoteid" to target))))
        val notes = mutableListOf<JsonObject>()
        allItems().filter { it.str("userid") == me.uid }.forEach { item ->
            likes[item.str("id")]?.forEach { (key, time) ->
                accounts[key]?.takeIf { it !== me }?.let { notes += note(it, time, "${it.name} liked ${item.str("title") ?: "your post"}", ITEM + item.str("id"), "like") }
            }
        }
        val mine = sections.values.filter { it.owner == me.uid }.map { it.id } + (PROFILE + me.uid)
        accounts.values.filter { it !== me }.forEach { a ->
            a.followed.filter { it in mine }.forEach { notes += note(a, a.followedAt[it] ?: started, "${a.name} follows ${sections[it]?.title ?: "you"}", it, "followYou") }
        }
        return notes.sortedByDescending { it.get("dateCreated").asLong }
    }

    private fun contentGuide(id: String?): Reply {
        val s = sections[id] ?: return notFound("There is no section $id")
        val topics = when (s.feedType) {
            "topic" -> listOf(s.id)
            "board" -> listOfNotNull(s.rootTopic) + s.parts.filter { sections[it]?.feedType == "topic" }
            else -> s.topics
        }
        fun entry(o: Sec) = obj("remoteid" to o.id, "title" to o.title, "description" to o.description, "service" to o.service, "feedType" to o.feedType, "imageURL" to o.imageURL)
        val publishers = sections.values.filter { it.feedType == "source" && it !== s && it.topics.any { t -> t in topics } }
        val related = topics.filter { it != s.id }.mapNotNull { sections[it] }
        val groups = listOf("publishers" to publishers, "topics" to related).filter { it.second.isNotEmpty() }.map { (group, list) ->
            obj("groupid" to group, "title" to group.replaceFirstChar { it.uppercase() }, "sections" to arr(list.map { entry(it) }))
        }
        return json(obj("groups" to arr(groups)))
    }

    private fun search(text: String): Reply {
        if (text.isEmpty()) return json(obj("results" to JsonArray()))
        val found = sections.values.filter { !it.isPrivate && it.id != COVER_STORIES && (it.title.orEmpty().contains(text, true) || it.description.orEmpty().contains(text, true)) }
                .map { obj("remoteid" to it.id, "title" to it.title, "description" to it.description, "service" to it.service, "feedType" to it.feedType, "imageURL" to it.imageURL) } +
                accounts.values.filter { it.name.orEmpty().contains(text, true) }.map { obj("remoteid" to PROFILE + it.uid, "title" to it.name, "service" to "flipboard", "feedType" to "profile") }
        return json(obj("results" to arr(found)))
    }

    // ---- social

    private fun followersOf(uid: String): List<Account> {
        val targets = sections.values.filter { it.owner == uid }.map { it.id } + (PROFILE + uid)
        return accounts.values.filter { a -> a.uid != uid && a.followed.any { it in targets } }
    }

    private fun authorLink(a: Account) = obj("type" to "author", "remoteid" to PROFILE + a.uid, "title" to a.name, "feedType" to "profile",
            "service" to "flipboard", "userID" to a.uid, "username" to a.screenName)

    private fun commentary(me: Account, ids: List<String>): Reply {
        var metrics: JsonArray? = null
        fun metric(type: String, n: Int) = obj("type" to type, "value" to n.toString(), "raw" to n)
        val items = ids.map { id ->
            val profile = Regex("flipboard-_posts_:m:(.+)-0").matchEntire(id)?.groupValues?.get(1)
            if (profile != null) {
                val followers = followersOf(profile)
                val key = accounts[profile]?.key
                metrics = arr(listOf(metric("follower", followers.size), metric("favorite", likes.values.count { key != null && key in it }),
                        metric("articles", allItems().count { it.str("userid") == profile }),
                        metric("magazineCount", sections.values.count { it.owner == profile && it.feedType == "magazine" })))
                obj("id" to id, "subscribersCount" to followers.size, "authorFollowerCount" to followers.count { PROFILE + profile in it.followed }, "commentCount" to 0)
            } else {
                val liked = likes[id].orEmpty().map { (key, time) ->
                    val a = accounts[key]
                    obj("type" to "like", "service" to "flipboard", "userid" to a?.uid, "authorDisplayName" to a?.name, "authorUsername" to a?.screenName, "dateCreated" to time)
                }
                val said = comments[id].orEmpty().filter { "comment:${it.str("id")}" !in me.hidden }
                obj("id" to id, "commentary" to arr(liked + said), "commentCount" to said.size)
            }
        }
        return json(obj("items" to arr(items), "profileMetrics" to metrics))
    }

    /** Flips [url] (or, without one, the caption alone) into a magazine the user owns or contributes to, as a new post at its top. */
    private fun compose(me: Account, f: Params): Reply {
        val targets = listOfNotNull(f["section"]) + f.all("target")
        val mag = sections.values.firstOrNull { it.feedType == "magazine" && (it.id in targets || it.id.removePrefix("auth/") in targets) }
                ?: return fail("There is no magazine ${targets.firstOrNull()}")
        if (me.uid != mag.owner && me.uid !in mag.contributors) return fail("You cannot flip into ${mag.title}", 1103)
        val url = f["url"] ?: return fail("No link to flip")
        val id = "flip-${++lastId}"
        if (url.isEmpty()) {
            // Words alone are a status post; a flip of nothing at all is refused.
            val text = f["message"]?.takeIf { it.isNotBlank() } ?: return fail("Nothing to flip")
            mag.items.add(0, obj("type" to "status", "id" to id, "flipboardSocialId" to id, "strippedExcerptText" to text, "service" to "flipboard",
                    "userid" to me.uid, "authorDisplayName" to me.name, "authorUsername" to me.screenName, "dateCreated" to now(), "sectionID" to mag.id))
            return result()
        }
        val known = allItems().firstOrNull { it.str("sourceURL") == url }
        val uploaded = url.takeIf { it.startsWith("${baseUrl}images/upload-") }
        val image = (f["imageUrl"] ?: uploaded)?.let { obj("largeURL" to it, "originalURL" to it) } ?: known?.get("image")?.deepCopy()
        mag.items.add(0, obj("type" to if (uploaded != null) "image" else "post", "id" to id, "flipboardSocialId" to id, "title" to (known?.str("title") ?: url), "sourceURL" to url,
                "sourceDomain" to runCatching { URI(url).host }.getOrNull(), "caption" to f["message"], "service" to "flipboard", "userid" to me.uid,
                "authorDisplayName" to me.name, "authorUsername" to me.screenName, "dateCreated" to now(), "sectionID" to mag.id, "image" to image))
        return result()
    }

    /** A web page to browse to and flip: its title and text come from the item that links to it, if any. */
    private fun webPage(path: String): Reply {
        val url = baseUrl + path
        val item = allItems().firstOrNull { it.str("sourceURL") == url }
        val title = item?.str("title") ?: path.removePrefix("web/").replace('-', ' ')
        val text = item?.str("strippedExcerptText") ?: ""
        val html = "<html><head><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>"
        return Reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    // ---- answers

    /** The web page of an article: the item whose sourceURL is this address, with its title and text. */
    private fun article(path: String): Reply {
        val url = baseUrl + path
        fun esc(text: String?) = text.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val item = allItems().firstOrNull { it.str("sourceURL") == url }
                ?: return Reply(404, "<html><body><h1>Not found</h1><p>There is no article at ${esc(url)}</p></body></html>".toByteArray(), "text/html; charset=utf-8")
        val page = "<html><head><title>${esc(item.str("title"))}</title></head><body><h1>${esc(item.str("title"))}</h1>" +
                "<p>${esc(item.str("strippedExcerptText") ?: item.str("description"))}</p></body></html>"
        return Reply(200, page.toByteArray(), "text/html; charset=utf-8")
    }

    private fun image(name: String): Reply {
        val png = images.getOrPut(name) {
            val picture = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
            // A name with no uploaded picture gets a 16 by 16 PNG of one flat colour taken from
            // the name's hash, so every image link answers but shows no real picture. Masking with
            // 0x7f7f7f keeps each channel at 0 to 127, and OR-ing 0x404040 then sets bit 6, giving
            // 64 to 127 per channel. The generated PNG is cached in images, so the same name
            // always returns the same bytes.
            val rgb = name.hashCode() and 0x7f7f7f or 0x404040
            for (x in 0 until 16) for (y in 0 until 16) picture.setRGB(x, y, rgb)
            ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        }
        return Reply(200, png, "image/png")
    }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((key, value) in pairs) if (value != null) add(key, value as? JsonElement ?: gson.toJsonTree(value))
    }

    private fun arr(list: List<JsonElement?>) = JsonArray().apply { list.forEach { add(it) } }

    private fun json(e: JsonElement, status: Int = 200) = Reply(status, gson.toJson(e).toByteArray())

    private fun result() = json(obj("success" to true))

    private fun fail(message: String, code: Int = 1100) = json(obj("success" to false, "errormessage" to message, "errorcode" to code))

    private fun notFound(message: String) = json(obj("success" to false, "errormessage" to message, "errorcode" to 1104), 404)

    companion object {
        private const val COVER_STORIES = "auth/flipboard/coverstories"
        private const val NOTIFICATIONS = "auth/flipboard/notifications"
        private const val PROFILE = "flipboard/user%2F"
        private const val LIKES = "flipboard/likes%2F"
        private const val ITEM = "flipboard/item%2F"

        /** Starts a server on a free port of 127.0.0.1 with the state of [dataFile] (see stubs/flap-data.json). */
        @JvmStatic
        fun start(dataFile: File): FlapServer = FlapServer(dataFile.readText())

        private fun now() = System.currentTimeMillis() / 1000

        private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

        private fun JsonObject.bool(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean == true

        private fun JsonObject.strs(key: String): List<String> = getAsJsonArray(key)?.map { it.asString }.orEmpty()
    }
}
