/*
 * Builds the Retrofit clients that talk to the ad server and offers calls for ad queries,
 * impressions, clicks, metrics, brand-safety keys and promoted collections. Query and tracking
 * calls pick the briefing or the Flipboard client by a flag. Both clients copy the app's shared
 * OkHttp client and run three interceptors in order: shared device and advertising parameters,
 * then provider-specific user parameters, then request logging. The advertising id, its tracking
 * flag and a retry counter live in the object and are filled in lazily by the first requests.
 * Setting one of the override properties makes the matching call return that Observable instead of
 * reaching the server.
 */
package flipboard.service

import android.content.Context
import android.os.Build
import app.experiments.Experiments
import flipboard.json.JsonUtils
import flipboard.app.R
import flipboard.toolbox.PrefReader
import flipboard.toolbox.ViewTextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.ServerSettings
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.AccountUtil
import flipboard.util.AdFeatures
import flipboard.util.Logger
import io.reactivex.Observable
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Interface to the ad server API.
 */
object AdApi {

    /**
     * Supplies the briefing client's user_id parameter, read on each request; when it is unset or
     * returns null, the parameter is left off.
     */
    var userIdProvider: (() -> String?)? = null
    var appVersionProvider: (() -> String?)? = null
    /**
     * Adds locale, device, udid, OS, budgeting and advertising parameters to every request of both
     * ad clients, plus a User-Agent header when one is available.
     */
    private val adHeadersInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val urlBuilder = chain.request().url().newBuilder()

            urlBuilder.addQueryParameter("locale", Locale.getDefault().toString())
            urlBuilder.addQueryParameter("device", FlipboardManager.instance.getDeviceInfo().getDevice())
            urlBuilder.addQueryParameter("model", FlipboardManager.instance.getDeviceInfo().getModel())
            urlBuilder.addQueryParameter("udid", FlipboardManager.instance.getUdid())
            urlBuilder.addQueryParameter(
                "os_version",
                Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT
            )

            // A stored disable_ad_budgeting preference wins; without one, the default comes from a
            // boolean resource.
            if (FlipboardManager.instance.sharedPreferences.getBoolean(
                    "disable_ad_budgeting",
                    FlipboardManager.instance.appContext.resources
                        .getBoolean(R.bool.pref_disable_ad_budgeting_default)
                )
            ) {
                urlBuilder.addQueryParameter("disable_budgeting", "true")
            }
            // cache advertising id and limiting tracking boolean
            if (advertisingId == null && advertisingIdAttempts < 3) {
                // Only lookups that throw count toward the three-attempt limit. A null result
                // leaves the counter unchanged, so the lookup repeats on the next request.
                // Example: three requests on a device without Play Services each throw, the
                // counter reaches 3, and later requests skip the lookup and send no advertising
                // parameters.
                try {
                    val adInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                    // Once an id is cached, the limit-tracking flag is never read again either, so
                    // a later change to that setting is not picked up until the process restarts.
                    // The flag is set before the id, so a request that sees the id sees its flag too.
                    if (adInfo != null) {
                        limitAdTracking = adInfo.isLimitAdTrackingEnabled
                        advertisingId = adInfo.id
                    }
                } catch (e: Exception) {
                    // Play Services is probably not available on this device
                    Logger.main.w({ "Play Services not available" }, e)
                    advertisingIdAttempts++
                }

            }
            // Both advertising parameters are left off until an id has been cached.
            if (advertisingId != null) {
                // The real advertising id is sent only when the user has not limited ad tracking.
                if (!limitAdTracking) {
                    urlBuilder.addQueryParameter("advertising_id", advertisingId)
                } else {
                    urlBuilder.addQueryParameter(
                        "advertising_id",
                        UUID(0, 0).toString()
                    )
                }

                urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }

            // build a new request overriding the URL
            val urlRequestBuilder = chain.request().newBuilder()
            urlRequestBuilder.url(urlBuilder.build())

            // Only the first element of the returned pair is used. No header is added when it is
            // null, and the value passes through sanitizeHeaderValue first.
            val userAgent = ViewTextUtils.getUserAgent(FlipboardManager.instance.appContext).first
            if (userAgent != null) {
                urlRequestBuilder.addHeader("User-Agent", AccountUtil.sanitizeHeaderValue(userAgent))
            }
            return chain.proceed(urlRequestBuilder.build())

        }
    }

    /**
     * Adds briefing-specific parameters. user_id_type is a fixed value, while user_id and
     * app_version come from the provider lambdas at request time.
     */
    private val BRIEFING_DATA_PROVIDER by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val urlBuilder = chain.request().url().newBuilder()

                // Add query parameters
                urlBuilder.addQueryParameter("isFlipboardInstalled", true.toString())
                userIdProvider?.invoke()?.let { (urlBuilder.addQueryParameter("user_id", it)) }
                urlBuilder.addQueryParameter("ver", "0.73")
                appVersionProvider?.invoke()
                    ?.let { (urlBuilder.addQueryParameter("app_version", it)) }
                urlBuilder.addQueryParameter(
                    "user_id_type",
                    "flipboard_briefing_access_token"
                )

                // build a new request overriding the URL
                val urlRequestBuilder = chain.request().newBuilder()
                urlRequestBuilder.url(urlBuilder.build())

                return chain.proceed(urlRequestBuilder.build())
            }
        }
    }

    /**
     * Adds the signed-in user's uid as user_id and the device-info version as ver for the main app
     * client.
     */
    private val FLIPBOARD_DATA_PROVIDER by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val urlBuilder = chain.request().url().newBuilder()

                // Add query parameters
                urlBuilder.addQueryParameter("user_id", FlipboardManager.instance.user.uid)
                urlBuilder.addQueryParameter("ver", FlipboardManager.instance.getDeviceInfo().getVersion())

                // build a new request overriding the URL
                val urlRequestBuilder = chain.request().newBuilder()
                urlRequestBuilder.url(urlBuilder.build())

                return chain.proceed(urlRequestBuilder.build())
            }
        }
    }

    /**
     * Logs each request URL through the network manager and passes the request on unchanged. It is
     * placed last in both clients, so the logged URL already has the parameters the earlier
     * interceptors added.
     */
    private val trackingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            FlipboardManager.instance.networkManager.logWebRequest(chain.request().url().toString())
            return chain.proceed(chain.request())
        }
    }

    /**
     * Built on first use from a copy of the shared HTTP client, so the added interceptors do not
     * reach other users of that client. Order matters, because each interceptor rebuilds the URL
     * it receives from the one before.
     */
    private val briefingClient: FlintNetwork by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.interceptors().apply {
            add(adHeadersInterceptor)
            add(BRIEFING_DATA_PROVIDER)
            add(trackingInterceptor)
        }

        createRetrofit(builder.build()).build().create<FlintNetwork>(
            FlintNetwork::class.java
        )
    }

    /**
     * Same as briefingClient, except that the middle interceptor adds the main app's user
     * parameters.
     */
    private val flipboardClient: FlintNetwork by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.interceptors().apply {
            add(adHeadersInterceptor)
            add(FLIPBOARD_DATA_PROVIDER)
            add(trackingInterceptor)
        }

        createRetrofit(builder.build()).build().create<FlintNetwork>(
            FlintNetwork::class.java
        )
    }

    private fun getClient(fromBriefing: Boolean): FlintNetwork {
        return if (fromBriefing) briefingClient else flipboardClient
    }

    /**
     * Has none of the ad interceptors and a fixed base URL, so promoted-collection requests carry
     * no device or advertising parameters.
     */
    private val adApiClient: FlintNetwork by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()

        createRetrofit(builder.build(), "https://adapi.example/").build()
            .create<FlintNetwork>(FlintNetwork::class.java)
    }

    /**
     * A separate client with a 10 × 1024 × 1024 = 10,485,760 byte disk cache in a private app
     * directory, used only by fetchBrandSafetyKeys.
     */
    private val brandSafetyClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.cache(
            Cache(
                FlipboardManager.instance.appContext.getDir("brand-safety-cache", Context.MODE_PRIVATE),
                10L * 1024 * 1024
            )
        )

        builder.build()
    }

    private fun createRetrofit(
        okHttpClient: OkHttpClient,
        baseUrl: String? = null
    ): Retrofit.Builder {
        // An explicit baseUrl wins, then the adserver_baseurl global preference, then the server
        // default. Retrofit rejects base URLs without a trailing slash, so one is appended when
        // missing: an endpoint ending in /v1 becomes /v1/.
        var serverEndpoint =
            baseUrl ?: PrefReader.getString(GlobalPrefs.getGlobalSharedPrefs(), "adserver_baseurl")
        if (serverEndpoint == null) {
            serverEndpoint = ServerSettings.getDefaultAdServerUrl()
        }
        if (!serverEndpoint.endsWith("/")) {
            serverEndpoint = serverEndpoint + "/"
        }

        val builder = Retrofit.Builder().addCallAdapterFactory(
            RxJava2CallAdapterFactory.create()
        )
        builder.client(okHttpClient)

        builder.baseUrl(serverEndpoint)
        // Responses are parsed with the app's shared Gson instance.
        builder.addConverterFactory(GsonConverterFactory.create(JsonUtils.getGson()))

        return builder
    }

    fun getConnectionType(): String {
        val type = FlipboardManager.instance.networkManager.networkType

        // Collapses the network type to three values: "none" and "wifi" pass through, and any
        // other type, such as a cellular one, becomes "mobile".
        return if (type == "none" || type == "wifi") type else "mobile"
    }

    @JvmStatic
    fun adQuery(
        sectionId: String,
        sectionRelationship: String?,
        adTypes: List<String>?,
        numberAds: Int,
        retryClickUrl: String?,
        gmaSegments: String?,
        adPosition: Long?,
        imageHTMLLength: Int?,
        imageHTML: String?,
        queryContext: String?,
        disableRezula: Boolean?,
        fromBriefing: Boolean,
        isNgl: Boolean,
        isPyml: Boolean
    ): Observable<FlintObject> {
        // ad_override is a comma-separated list that rotates across calls through overrideIndex.
        // With "a,b", the first query sends "a", the second "b" and the third "a" again.
        val adOverrideString =
            FlipboardManager.instance.sharedPreferences.getString("ad_override", null)
        var adOverrideValue: String? = null
        if (adOverrideString != null) {
            val items = adOverrideString.split(",")
            adOverrideValue = items[overrideIndex++ % items.size]
            AdManager2.log.d("ad override: $adOverrideValue")
        }

        val orderOverride = FlipboardManager.instance.sharedPreferences.getString("order_override", null)

        // Each of these flags is either true or null, never false.
        val disableFrequency = if (AdManager2.isAdFrequencyCapDisabled()) true else null

        // showGmaFirst is left null only for PYML queries with GMA enabled; every other query
        // sends "never".
        val showGmaFirst = if (AdFeatures.isGmaEnabled() && isPyml) null else "never"

        val connectionType = getConnectionType()

        // The configured threshold is sent only on mobile connections; on wifi or with no
        // connection it is 0.
        val ssThreshold =
            if (connectionType == "mobile") FlipboardManager.instance.networkManager.ssThreshold else 0

        val disableDfpBudgeting =
            FlipboardManager.instance.sharedPreferences.getBoolean("enable_dfp_test_waterfall", false).let {
                if (it) true else null
            }

        // When all three retry fields are present, the impression override is also invoked with
        // the click URL and segments, and its result is discarded.
        if (retryClickUrl != null && gmaSegments != null && adPosition != null) {
            adImpressionOverride?.invoke(retryClickUrl, gmaSegments)
        }
        // The override is checked after the parameters are computed, so the ad_override rotation
        // advances even when no request is sent.
        val override = adQueryOverride?.invoke()
        if (override != null) {
            return override
        }
        return getClient(fromBriefing).adQuery(
            sectionId,
            sectionRelationship,
            adTypes,
            numberAds,
            adOverrideValue,
            orderOverride,
            retryClickUrl,
            gmaSegments,
            adPosition,
            imageHTMLLength,
            imageHTML,
            connectionType,
            ssThreshold,
            queryContext,
            disableFrequency,
            disableRezula,
            showGmaFirst,
            Experiments.getRunningExperimentsList(),
            disableDfpBudgeting,
            isNgl
        )
    }

    @JvmStatic
    fun trackImpression(
        value: String,
        event: String,
        adPosition: Long,
        fromBriefing: Boolean,
        twitterId: String?
    ): Observable<FlintObject> {

        // An installed impression override replaces the network call entirely.
        val override = adImpressionOverride?.invoke(value, event)
        if (override != null) {
            return override
        }
        return getClient(fromBriefing).adImpression(
            value,
            event,
            adPosition,
            twitterId,
            Experiments.getRunningExperimentsList()
        )
    }

    @JvmStatic
    fun trackClick(value: String, adPosition: Long, fromBriefing: Boolean): Observable<FlintObject> {
        val override = adClickOverride?.invoke(value)
        if (override != null) {
            return override
        }
        return getClient(fromBriefing).adClick(value, adPosition, Experiments.getRunningExperimentsList())
    }

    /**
     * Unlike the other tracking calls, metrics have no override hook and always go to the server.
     */
    @JvmStatic
    fun trackMetric(
        metric: String,
        viewTime: Long,
        viewDepth: Long,
        ssPre: Int?,
        ssPost: Int?,
        backgroundDuration: Int?,
        fromBriefing: Boolean
    ): Observable<FlintObject> {
        return getClient(fromBriefing).adMetric(
            metric,
            viewTime,
            viewDepth,
            ssPre,
            ssPost,
            backgroundDuration,
            Experiments.getRunningExperimentsList()
        )
    }

    /**
     * The request accepts cached responses up to 30 days old, so fetching the same URL again
     * within that window can be answered from brandSafetyClient's disk cache without the network.
     */
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        val cacheControl = CacheControl.Builder().maxAge(30, TimeUnit.DAYS).build()
        return PrefReader.subscribeOnIo(
            Observable.just(
                brandSafetyClient.newCall(
                    okhttp3.Request.Builder().cacheControl(cacheControl).url(
                        url
                    ).build()
                )
            )
        )
            .map {
                // The call executes synchronously inside map, and use closes the response once the
                // body has been read and parsed.
                it.execute().use { res ->
                    return@map JsonUtils.fromJson(res.body()?.string(), BrandSafetyKeys::class.java)
                }
            }
    }

    @JvmStatic
    fun adPromotedCollection(
        id: CharSequence,
        lineItemId: CharSequence?,
        filter: CharSequence?,
        lang: CharSequence?
    ): Observable<FeedItemStream> {
        // Goes through adApiClient rather than getClient, so neither the fromBriefing split nor
        // the ad interceptors apply.
        return adApiClient.getAdPromotedCollection(
            id,
            lineItemId,
            filter,
            lang
        )
    }

    /**
     * When set, adQuery returns this Observable instead of calling the server.
     */
    var adQueryOverride: (() -> Observable<FlintObject>)? = null
    var adImpressionOverride: ((String, String?) -> Observable<FlintObject>)? = null
    var adClickOverride: ((String) -> Observable<FlintObject>)? = null

    /**
     * Mutated from the interceptor on OkHttp's calling threads. advertisingId is volatile and
     * written after limitAdTracking, so whoever reads the id also reads the flag stored with it.
     */
    @Volatile
    private var advertisingId: String? = null
    private var limitAdTracking = false
    /**
     * Position in the ad_override list. It grows by one on each query that has an override and is
     * reduced modulo the list size when used.
     */
    private var overrideIndex = 0
    /**
     * Counts advertising-id lookups that threw; lookups stop once it reaches 3.
     */
    private var advertisingIdAttempts = 0
}
