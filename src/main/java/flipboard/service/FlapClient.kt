package flipboard.service

import android.app.Activity
import android.content.SharedPreferences
import flipboard.json.JsonUtils
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.service.remote.ResultCallback
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The client of the app's API ([FlapNetwork]). The server is the one the `server_baseurl` setting
 * names (so a run can point the app at a server of its own); a change of the setting takes effect
 * with the next request. Each request carries the user id and the device id.
 */
class FlapClient(httpClient: OkHttpClient, private val prefs: SharedPreferences) {

    /**
     * Interceptor goes on a copy of the given client, so the shared client is left unchanged.
     */
    private val client: OkHttpClient = httpClient.newBuilder()
            .addInterceptor { chain ->
                val manager = FlipboardManager.instance
                // The user id and device id are read per request, so the request after a sign-in
                // change carries the new uid. POST requests get them in the URL too.
                val request = chain.request()
                val url = request.url().newBuilder()
                        .addQueryParameter("userid", manager.user.uid)
                        .addQueryParameter("udid", manager.getUdid())
                        .build()
                chain.proceed(request.newBuilder().url(url).build())
            }
            .build()

    /**
     * baseUrl is the URL the cached service was built for. Both fields change together, only
     * inside the synchronized getter.
     */
    private var baseUrl: String? = null
    private var service: FlapNetwork? = null

    /** The API, built for the current `server_baseurl`. */
    val network: FlapNetwork
        /**
         * Synchronized so that concurrent callers neither build two services nor see baseUrl and
         * service out of step.
         */
        @Synchronized get() {
            // An unset setting falls back to DEFAULT_BASE_URL.
            var url = prefs.getString(PREF_BASE_URL, null) ?: DEFAULT_BASE_URL
            // Retrofit rejects a base URL without a trailing "/". Adding it here also makes "host"
            // and "host/" compare equal, so the service is not rebuilt needlessly.
            if (!url.endsWith("/")) url += "/"
            val current = service
            // Reused only while the setting is unchanged. Any change builds a new service on the
            // next access.
            if (current != null && url == baseUrl) {
                return current
            }
            val created = Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(JsonUtils.getGson()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(FlapNetwork::class.java)
            baseUrl = url
            service = created
            return created
        }

    fun fetchBoards(): Observable<BoardsResponse> = network.getBoards()

    fun fetchCommunities(): Observable<List<Magazine>> = network.getCommunities()

    /** Fetches the first page of [section] again (after the board changed on the server). */
    fun syncSection(section: Section): Observable<SectionFeedResponse> =
            network.getSectionFeed(section.remoteId, null, null)
                    .doOnNext { page ->
                        section.onPageLoaded(page.meta, page.title, page.imageURL, page.items ?: emptyList(), page.pageKey, false)
                        // No scheduler is set here, so the section is updated on whatever thread
                        // the caller subscribes on.
                        section.onLoadFinished(false)
                    }

    fun flagComment(section: Section, item: FeedItem, commentId: String?, type: String): Observable<FlapObjectResult> =
            network.flagComment(section.remoteId, item.getId(), commentId, type)

    /** Likes (or unlikes) [itemForLikes]; the item keeps the new state when the server agrees. */
    fun likeItem(contentItem: FeedItem, itemForLikes: FeedItem, section: Section, oid: String?, doLike: Boolean, navFrom: String?): Observable<FlapObjectResult> {
        // Prefers oid, then the liked item's id, then the content item's id. With none of them, an
        // empty id is sent.
        val id = oid ?: itemForLikes.getId() ?: contentItem.getId() ?: ""
        return network.like(id, section.remoteId, doLike, navFrom)
                .subscribeOn(Schedulers.io())
                .doOnNext { result ->
                    if (!result.success) throw IllegalStateException(result.errormessage ?: "like failed")
                    // Reached only when the server reported success. A refusal is thrown above and
                    // arrives as an error, leaving the item's liked state as it was.
                    itemForLikes.setLiked(doLike)
                }
    }

    /** The share address of a section, handed on on the main thread. */
    fun getSectionShareUrl(activity: Activity, sectionId: String, title: String?, imageUrl: String?, shorten: Boolean, from: String?): Observable<String> =
            network.getShareUrl(sectionId, title, imageUrl)
                    .subscribeOn(Schedulers.io())
                    .map { it.url ?: throw IllegalStateException("no share url for $sectionId") }
                    .observeOn(AndroidSchedulers.mainThread())

    /** Likes or unlikes [item] for [user]; [callback] hears the outcome. */
    fun setItemLiked(user: User, doLike: Boolean, section: Section, item: FeedItem, callback: ActivityCallback) {
        // A null item id is sent as "". There is no observeOn, so the callback runs on the io
        // thread.
        network.like(item.getId() ?: "", section.remoteId, doLike, null)
                .subscribeOn(Schedulers.io())
                .subscribe({ result -> report(result, item.getService() ?: "flipboard", callback) },
                        { error -> callback.onFailure(error.toString()) })
    }

    /** Saves [item]'s link to the read-later [service] of [user]. */
    fun readLater(user: User, service: String, section: Section, item: FeedItem, callback: ResultCallback<Map<String, Any>>) {
        // An item without a link fails at once and sends no request.
        val url = item.getSourceURL()
        if (url == null) {
            callback.onFailure("item has no link")
            return
        }
        network.readLater(service, url, section.remoteId)
                .subscribeOn(Schedulers.io())
                .subscribe({ result -> report(result, service, callback) }, { error -> callback.onFailure(error.toString()) })
    }

    /**
     * Success maps to {success: true, service}. An ActivityCallback with a non-zero errorcode gets
     * onServiceError. Everything else gets onFailure with the server's message or a default.
     */
    private fun report(result: FlapObjectResult, service: String, callback: ResultCallback<Map<String, Any>>) {
        if (result.success) {
            callback.onSuccess(mapOf("success" to true, "service" to service))
        } else if (callback is ActivityCallback && result.errorcode != 0) {
            callback.onServiceError(service, result.errormessage ?: "")
        } else {
            callback.onFailure(result.errormessage ?: "request failed")
        }
    }

    companion object {
        /** The setting naming the API server. */
        const val PREF_BASE_URL = "server_baseurl"
        /**
         * Must point at the API root. A missing trailing "/" is added by the network getter.
         */
        const val DEFAULT_BASE_URL = "https://backend.example/"
    }
}
