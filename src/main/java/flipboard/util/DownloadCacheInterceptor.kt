package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Network interceptor of the download client: a successful response the server marks as not
 * cacheable (or sends no caching rule for) is stored for a week, so later cache-only lookups of
 * the same URL find it.
 */
class DownloadCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val cacheControl = response.cacheControl()
        // Failures and responses already cacheable are left alone; a max-age of 0, or none at all
        // (-1), counts as not cacheable.
        if (!response.isSuccessful || (cacheControl.maxAgeSeconds() > 0 && !cacheControl.noStore() && !cacheControl.noCache())) {
            return response
        }
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=" + TimeUnit.DAYS.toSeconds(7))
            .build()
    }
}
