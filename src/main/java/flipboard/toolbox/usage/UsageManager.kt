package flipboard.toolbox.usage

import android.content.Context
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors

/**
 * Collects submitted usage events, stamps them with the app, user and device properties and posts
 * them as a JSON array to the usage server. Events that cannot be sent wait in a cache file until
 * the network is back. The app supplies the properties and the JSON handling by subclassing.
 */
abstract class UsageManager(
    protected val appContext: Context,
    private val httpClient: OkHttpClient,
    private val analyticsLogger: (UsageEvent) -> Unit,
    private val errorLogger: (Throwable, String?) -> Unit
) {

    /** Uploads and cache access run one at a time, in submission order. */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * One file holds every waiting event, and each write replaces it whole.
     */
    private val cacheFile = File(appContext.cacheDir, "usage_events")

    /**
     * These getters are read by stamp on the submitting thread, under the companion's lock.
     */
    abstract fun getAppMode(): String
    abstract fun getProductType(): UsageEvent.ProductType
    abstract fun getUserId(): Long
    abstract fun getNetwork(): String?
    abstract fun getVersion(): String
    abstract fun getNetworkOperatorName(): String
    abstract fun getUsageUrl(): String
    abstract fun getSessionId(): String?
    abstract fun getContentGuideEdition(): String?
    abstract fun finishedUpload()
    /**
     * startingUpload and finishedUpload bracket every upload attempt on the worker thread, whether
     * it succeeds or fails.
     */
    abstract fun startingUpload()
    abstract fun getActivatedVersion(): String?
    abstract fun getVariant(): String?
    abstract fun getUdid(): String
    abstract fun getRunningExperiments(): String
    abstract fun getReferringCampaign(): String?
    abstract fun getFromBriefing(): Boolean?
    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    /**
     * A null result counts as an empty cache.
     */
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>?

    init {
        // Runs before any subclass initializer; from here on, submissions go straight to this
        // manager.
        register(this)
    }

    private fun stamp(event: UsageEvent) {
        val p = event.properties
        // Milliseconds since the epoch, taken at submission rather than at upload.
        p["time"] = System.currentTimeMillis()
        p["prod_type"] = getProductType().name
        p["app_version"] = getVersion()
        p["app_mode"] = getAppMode()
        p["userid"] = getUserId()
        p["udid"] = getUdid()
        p["session_id"] = getSessionId()
        p["network"] = getNetwork()
        p["network_operator"] = getNetworkOperatorName()
        p["os_version"] = android.os.Build.VERSION.RELEASE
        p["device_model"] = android.os.Build.MODEL
        p["content_guide_edition"] = getContentGuideEdition()
        p["activated_version"] = getActivatedVersion()
        p["variant"] = getVariant()
        p["experiments"] = getRunningExperiments()
        p["referring_campaign"] = getReferringCampaign()
        p["from_briefing"] = getFromBriefing()
        // Null properties are dropped, so an unset value leaves no key behind instead of a null
        // one.
        val iterator = p.entries.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().value == null) iterator.remove()
        }
    }

    private fun submit(event: UsageEvent, batched: Boolean) {
        stamp(event)
        // Logged before queueing, so the logger sees every event whether or not it is ever
        // uploaded.
        analyticsLogger(event)
        if (batched) {
            // Batched events only join the cache; they leave with the next unbatched submit or
            // with networkBecameAvailable.
            addToCache(listOf(event))
        } else {
            // The cache is emptied into this upload, so waiting events go out ahead of the new
            // one.
            worker.execute { upload(takeCached() + event) }
        }
    }

    /** Appends events to the cache file; they go out with the next upload. */
    fun addToCache(events: List<UsageEvent>) {
        worker.execute {
            // Read, append and rewrite the whole file, all on the worker, so no upload
            // interleaves.
            val all = readCache() + events
            writeCache(all)
        }
    }

    /** Sends whatever waits in the cache. */
    fun networkBecameAvailable() {
        worker.execute {
            val cached = takeCached()
            // An empty cache sends nothing and calls neither upload hook.
            if (cached.isNotEmpty()) {
                upload(cached)
            }
        }
    }

    private fun readCache(): List<UsageEvent> {
        if (!cacheFile.exists()) return emptyList()
        return try {
            // Any read failure, a parse error included, deletes the file so one bad cache cannot
            // hold up later uploads.
            FileInputStream(cacheFile).use { readValues(it) } ?: emptyList()
        } catch (e: Exception) {
            errorLogger(e, "reading usage cache")
            cacheFile.delete()
            emptyList()
        }
    }

    private fun writeCache(events: List<UsageEvent>) {
        try {
            cacheFile.parentFile?.mkdirs()
            // Truncates and rewrites the file; if a later read fails to parse it, readCache drops
            // it.
            FileOutputStream(cacheFile).use { serialize(events, it) }
        } catch (e: IOException) {
            errorLogger(e, "writing usage cache")
        }
    }

    private fun takeCached(): List<UsageEvent> {
        val cached = readCache()
        // Deleted before the upload; upload writes the events back when it fails.
        cacheFile.delete()
        return cached
    }

    /** Posts the events; on failure they go back to the cache. Runs on the worker thread. */
    private fun upload(events: List<UsageEvent>) {
        startingUpload()
        try {
            val body = RequestBody.create(JSON, serialize(events))
            val request = Request.Builder().url(getUsageUrl()).post(body).build()
            // use closes the response, which frees the connection.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx reply puts the events back for the next attempt.
                    writeCache(readCache() + events)
                }
            }
        } catch (e: IOException) {
            // Network errors keep the events the same way.
            writeCache(readCache() + events)
        } catch (e: IllegalArgumentException) {
            // a usage URL that does not parse: keep the events and report the setting
            writeCache(readCache() + events)
            errorLogger(e, "usage url: ${getUsageUrl()}")
        } finally {
            // Runs on every path, so each startingUpload is paired with exactly one
            // finishedUpload.
            finishedUpload()
        }
    }

    companion object {
        /**
         * Naming the charset makes OkHttp encode the serialized text as UTF-8.
         */
        private val JSON = MediaType.parse("application/json; charset=utf-8")

        /** The manager events go to; the latest events submitted before it exists wait here. */
        private const val MAX_WAITING = 200

        /**
         * instance and early are touched only under the companion's lock.
         */
        private var instance: UsageManager? = null
        private val early = ArrayList<Pair<UsageEvent, Boolean>>()

        /** Called while the subclass is still being built, so the waiting events go with the next submission. */
        @Synchronized
        private fun register(manager: UsageManager) {
            // Waiting events stay in early until the next submit flushes them.
            instance = manager
        }

        @Synchronized
        internal fun submit(event: UsageEvent, batched: Boolean) {
            val manager = instance
            if (manager == null) {
                // At the cap, the oldest waiting event is dropped; the 201st early event pushes
                // out the first.
                if (early.size == MAX_WAITING) early.removeAt(0)
                early.add(event to batched)
            } else {
                // Waiting events are submitted first, in arrival order, each with its own batched
                // flag.
                early.forEach { (waiting, waitingBatched) -> manager.submit(waiting, waitingBatched) }
                early.clear()
                manager.submit(event, batched)
            }
        }

        /** "4.2.30 (4761)", with " debug" / " beta" appended for such builds. */
        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isDebug: Boolean, isBeta: Boolean): String {
            // For example, "4.2.30", 4761, debug and beta give "4.2.30 (4761) debug beta".
            val sb = StringBuilder(versionName).append(" (").append(versionCode).append(')')
            if (isDebug) sb.append(" debug")
            if (isBeta) sb.append(" beta")
            return sb.toString()
        }
    }
}
