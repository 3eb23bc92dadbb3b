package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import app.util.StartupConfig
import app.util.isMainThread
import app.rx.EventHolder
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Holds the HTTP client and tracks the state of the network connection.
 */
class NetworkClient(
        private val prefs: SharedPreferences,
        val log: (String) -> Unit,
        private val disableWhenPaused: () -> Boolean,
        interceptors: List<@JvmSuppressWildcards Interceptor>,
        networkInterceptors: List<@JvmSuppressWildcards Interceptor>,
        context: Context
) {
    /**
     * True if the network interface is known to have WIFI.
     */
    private var wifi: Boolean = false
    var metered = false
    var networkSubtype: Int = 0
    private var mobileDataSetting: String? = null

    val currentMobileDataSetting: String?
        get() = mobileDataSetting

    /**
     * The number of background web requests that are currently being performed.
     */
    val backgroundRequestCount = AtomicInteger()

    /** The underlying HTTP client.
     */
    val httpClient: OkHttpClient

    /**
     * The network can be ENABLED and DISABLED and on the device
     * the application PAUSED and RESUMED, in all their combinations.
     * The system is operational when the network is ENABLED and the
     * application RESUMED.
     *
     */
    var isConnected = true
        private set

    /**
     * True if the network is allowed and the application is not paused.
     */
    val isNetworkUsable: Boolean
        get() = isNetworkAllowed && !paused

    var paused: Boolean = false
        private set

    val wasPaused: Boolean
        get() = paused

    /**
     * WIFI always counts as allowed; on mobile only a "disabled" setting blocks the network, so
     * "ondemand" still allows it.
     */
    val isNetworkAllowed: Boolean
        get() = isConnected && (wifi || "disabled" != mobileDataSetting)

    /**
     * Uses isWifiConnected, which also requires enabled, so a disabled network without WIFI
     * reports restricted for these settings.
     */
    val isMobileDataRestricted: Boolean
        get() = !isWifiConnected && (mobileDataSetting == "ondemand" || mobileDataSetting == "disabled")

    val isMobileVideoRestricted: Boolean
        get() = !isWifiConnected && mobileDataSetting == "ondemand_video_only"

    /**
     * @return objects monitoring the state of communications
     * (wifi, mobile, paused, etc.)
     */
    private val stateSubject = EventHolder<NetworkState>()
    val networkType: String
        get() = when {
            // Checked first, so a disallowed network reports "none" even when WIFI is up.
            !isNetworkAllowed -> "none"
            isWifiConnected -> NETWORK_TYPE_WIFI
            else -> when (telephony.networkType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> "1xRTT"
                TelephonyManager.NETWORK_TYPE_CDMA -> "cdma"
                TelephonyManager.NETWORK_TYPE_EDGE -> "edge"
                TelephonyManager.NETWORK_TYPE_EHRPD -> "ehrpd"
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> "evdo_0"
                TelephonyManager.NETWORK_TYPE_EVDO_A -> "evdo_a"
                TelephonyManager.NETWORK_TYPE_EVDO_B -> "evdo_b"
                TelephonyManager.NETWORK_TYPE_GPRS -> "gprs"
                TelephonyManager.NETWORK_TYPE_HSDPA -> "hsdpa"
                TelephonyManager.NETWORK_TYPE_HSPA -> "hspa"
                TelephonyManager.NETWORK_TYPE_HSPAP -> "hspap"
                // The label string differs from the constant name; callers comparing against it
                // must use "hudpa" as written.
                TelephonyManager.NETWORK_TYPE_HSUPA -> "hudpa"
                TelephonyManager.NETWORK_TYPE_IDEN -> "iden"
                TelephonyManager.NETWORK_TYPE_LTE -> "lte"
                TelephonyManager.NETWORK_TYPE_UMTS -> "umts"
                else -> "unknown"
            }
        }

    val isWifiConnected: Boolean
        get() = isConnected && wifi

    /**
     * The mobile signal strength level, 0 (none or unknown) to 4 (great), sent with ad queries on a
     * mobile connection.
     */
    val ssThreshold: Int
        get() = telephony.signalStrength?.level ?: 0

    private val telephony: TelephonyManager

    init {
        // the app starts paused unless the startup configuration says otherwise
        paused = !StartupConfig.isNetworkActiveOnStart()

        telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Defaults to "enabled" when no preference is stored; the setter also writes the value
        // back to prefs.
        setMobileDataSetting(prefs.getString("mobile_data", "enabled"))
        val builder = OkHttpClient.Builder()
        builder.cookieJar(ApiCookieJar())
        // Inserted at index 0 so the pause check runs before any caller-supplied interceptor.
        builder.interceptors().add(0, Interceptor { chain ->
            val backgroundOps = backgroundRequestCount.get()
            val request = chain.request()

            // A paused app blocks requests only when disableWhenPaused also says so.
            if (paused && disableWhenPaused()) {
                log("Background request count is $backgroundOps (${request.url()})")
                // While paused, only allow requests when background requests are running
                if (paused && backgroundOps <= 0) {
                    return@Interceptor Response.Builder()
                            .code(HttpURLConnection.HTTP_UNAVAILABLE)
                            .protocol(Protocol.HTTP_2)
                            .message("Our network is paused")
                            .body(ResponseBody.create(null, "Our network is paused"))
                            .request(chain.request())
                            .build()
                }
            }

            chain.proceed(request)
        })
        builder.interceptors().addAll(interceptors)
        builder.networkInterceptors().addAll(networkInterceptors)
        httpClient = builder.build()

        // we listen for connectivity changes to pause/resume network operations
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    // If the service lookup fails, cm stays null and the else branch assumes
                    // connectivity without WIFI.
                    var cm: ConnectivityManager? = null
                    try {
                        cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (x: Exception) {
                        x.printStackTrace()
                    }

                    if (cm != null) {
                        metered = cm.isActiveNetworkMetered
                        val ni = cm.activeNetworkInfo
                        // Subtype falls back to 0 when there is no active network.
                        networkSubtype = if (ni == null) 0 else ni.subtype
                        val isWifi = ni != null && ni.type == ConnectivityManager.TYPE_WIFI
                        val isConnected = ni != null
                        // Passes the current paused flag, so connectivity changes never alter
                        // pause state.
                        updateState(isConnected, wasPaused, isWifi)
                    } else {
                        // Assume we have connectivity
                        updateState(true, wasPaused, false)
                    }

                }
            }
        }, filter)
    }

    fun observeState(): Observable<NetworkState> {
        return stateSubject.events()
    }

    fun newRequestBuilder(): Request.Builder {
        val builder = Request.Builder()
        // Advertises only the two encodings openResponseStream can decode.
        builder.header("Accept-Encoding", "gzip, deflate")
        return builder
    }

    /**
     * Marks the application as paused; see the pause interceptor of [httpClient].
     */
    fun pause() {
        updateState(isConnected, true, wifi)
    }

    fun resume() {
        updateState(isConnected, false, wifi)
    }


    // Updates the connectivity state and emits the new state when anything changed.
    @Synchronized
    fun updateState(newEnabled: Boolean, newPaused: Boolean, newWifi: Boolean) {
        // No event is emitted when nothing changed, so observers see only transitions.
        if (isConnected != newEnabled || paused != newPaused || wifi != newWifi) {
            isConnected = newEnabled
            paused = newPaused
            wifi = newWifi

            stateSubject.post(when {
                isNetworkUsable -> NetworkAvailable(isWifiConnected)
                else -> NetworkUnavailable()
            })
        }
    }

    /**
     * Equal values return early, so no pref write and no event happen for a repeated setting.
     */
    fun setMobileDataSetting(setting: String?) {
        if (mobileDataSetting == setting) {
            return
        }
        mobileDataSetting = setting
        if (setting == null) {
            // Null removes the key, so the next start falls back to "enabled".
            prefs.edit().remove("mobile_data").apply()
        } else {
            prefs.edit().putString("mobile_data", setting).apply()
        }
        // Unlike updateState, this emits even when usability itself did not change.
        stateSubject.post(when {
            isNetworkUsable -> NetworkAvailable(isWifiConnected)
            else -> NetworkUnavailable()
        })
    }

    fun logWebRequest(url: String) {
        // Requests to the beacon host are never logged.
        if (url.startsWith("https://beacon.service.example/")) {
            return
        }
        log("web request: $url")
    }


    /**
     * Open a stream for reading an element of an HTTP response entity.
     * The returned stream may (transparently) decompress content.
     * Ensure calling `response.close()` when you are done consuming the response body.
     *
     * @param response   the HttpResponse containing the content
     * @return  the content stream
     *
     * @throws IOException in case of a problem, including passing a null response
     */
    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {

        // Only prints a warning; opening still proceeds on the main thread.
        if (isMainThread()) {
            IOException("warning: opening connection on UI thread").printStackTrace()
        }
        // use the entity of the response object to access content
        response ?: throw IOException("null response")
        val entity = response.body() ?: throw IOException("null response entity")

        log("request input " + response.request().url())

        var result: InputStream = entity.byteStream()

        // handle potential content encoding
        val encoding = response.header("Content-Encoding")
        // No Content-Encoding header returns the raw body stream; an unrecognised encoding throws
        // rather than returning undecoded bytes.
        if (null != encoding) {
            when {
                encoding.equals("gzip", ignoreCase = true) -> result = GZIPInputStream(result)
                encoding.equals("deflate", ignoreCase = true) -> result = InflaterInputStream(result)
                else -> throw IOException("unknown content encoding: $encoding")
            }
        }

        return result
    }

    fun getJobId(response: Response?): String? = response?.header("FL-JOB-ID")


    /**
     * idAlphabet helps us generate job IDs.
     */
    private val idAlphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
    private val random = Random()

    /**
     * Generate a server compatible job ID. A job ID looks like this: "a-23h59821".
     * @return a new job ID to be used for this log
     */
    @Synchronized
    fun generateJobId(): String {
        val builder = StringBuilder(JOB_ID_PREFIX.length + JOB_ID_LENGTH)
        builder.append(JOB_ID_PREFIX)
        for (i in 0 until JOB_ID_LENGTH) {
            builder.append(idAlphabet[random.nextInt(idAlphabet.length)])
        }
        return builder.toString()
    }

    companion object {
        const val NETWORK_TYPE_WIFI = "wifi" // this can be obtained via {@link ConnectivityManager#getActiveNetworkInfo() }
        /**
         * Server job ID prefix.
         */
        private const val JOB_ID_PREFIX = "a-"

        /**
         * Server job ID length.
         */
        private const val JOB_ID_LENGTH = 8
    }

    /**
     * The count rises on subscribe and falls on finally (completion, error or dispose), keeping
     * the pause interceptor's count balanced.
     */
    fun <T> trackBackgroundRequests(requestType: String) =
            ObservableTransformer<T, T> { upstream ->
                upstream
                        .doOnSubscribe {
                            val newCount = backgroundRequestCount.addAndGet(1)
                            log ("Starting background request, count is $newCount ($requestType)")
                        }
                        .doFinally {
                            val newCount = backgroundRequestCount.decrementAndGet()
                            log("Ending background request, count is $newCount ($requestType)")
                        }
            }
}
