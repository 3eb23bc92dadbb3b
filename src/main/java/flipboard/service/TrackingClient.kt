package flipboard.service

import flipboard.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Pings the tracking URLs of ads (impression and click pixels) in the background; the answer is
 * not read.
 */
class TrackingClient(private val httpClient: OkHttpClient) {

    private val log = Logger.create("tracking")

    /** Requests [url] once for [user]; failures are only logged. */
    fun trackUrl(user: User, url: String) {
        // Request.Builder().url throws IllegalArgumentException for a string that is not an http
        // or https URL, so such a URL is logged and dropped without a request.
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            log.warning("not a tracking URL: %s", url)
            return
        }
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                log.warning("tracking %s for user %s failed: %s", url, user.uid, e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                // The answer is never read, but it must be closed so its connection is released.
                response.close()
            }
        })
    }
}
