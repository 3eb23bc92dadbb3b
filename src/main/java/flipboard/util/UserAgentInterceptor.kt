/*
 * Each outgoing request is rebuilt with a User-Agent header cleaned by
 * AccountUtil.sanitizeHeaderValue; when no user agent is found, the request goes on unchanged.
 */
package flipboard.util

import flipboard.service.FlipboardManager
import flipboard.toolbox.ViewTextUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends image requests with the device's user agent, read once.
 */
class UserAgentInterceptor : Interceptor {

    /**
     * Computed on first access and kept for this interceptor's life; only `first` of the lookup
     * result is used.
     */
    private val userAgent: String? by lazy { ViewTextUtils.getUserAgent(FlipboardManager.instance.appContext).first }

    override fun intercept(chain: Interceptor.Chain): Response {
        val userAgent = userAgent ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("User-Agent", AccountUtil.sanitizeHeaderValue(userAgent)).build())
    }
}
