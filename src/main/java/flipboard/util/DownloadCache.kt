/*
 * Downloads URL contents over OkHttp, either synchronously or as Rx observables, and backs the
 * default path with a lazily built 32 MiB disk cache. The shared clientWithCache is derived from
 * the network manager's client, gains two network interceptors and the cache, and is used by
 * observeBytes and fetchBytesDefault. fetchBytes and downloadBytes return null instead of
 * throwing, and the observable variants wrap that null in a ValueHolder so that an empty result
 * can still be emitted. getCacheDirectory picks the cache directory from a global preference, and
 * clearDownloadCache evicts every entry.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import app.util.MapUtils
import app.toolkit.applySchedulers
import app.rx.ApiSubscriber
import app.rx.ValueHolder
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import io.reactivex.Observable
import io.reactivex.functions.Function
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * For downloading responses with a local disk cache
 */
object DownloadCache {

    /**
     * Returns the body bytes with the content type as text, or null on a non-success status, a
     * missing body or an IOException; the exception is only printed, never rethrown.
     */
    private fun fetchBytes(url: String, client: OkHttpClient): Pair<ByteArray, String?>? {
        try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return null // FAIL!
            }
            val body = response.body() ?: return null
            val bytes = body.bytes()
            // When the body has no content type, Kotlin's toString on a null receiver gives the
            // text "null" rather than a null value.
            val contentType = body.contentType().toString()
            body.close() // closes the response as well
            return Pair(bytes, contentType)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Emits the raw ResponseBody without closing it, so the subscriber owns it and must close it.
     * It fails with the IOException of the call, and status codes are not checked.
     */
    fun getBytesObservableWith(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        return Observable
                .just(url)
                .map { url ->
                    try {
                        val request = Request.Builder().url(url).build()
                        val response = client.newCall(request).execute()
                        response.body()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw e
                    }
                }
                .applySchedulers()
    }

    fun isReachable(url: String, client: OkHttpClient): Boolean {
        return try {
            // FORCE_CACHE makes OkHttp answer only from its cache. With no matching entry it
            // returns a synthetic 504 response, so the result is true only for a successful cached
            // response.
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            val response = client.newCall(request).execute()
            response.close()
            // The status code can still be read after close, because close only releases the body.
            response.isSuccessful
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? {
        try {
            // This is also cache-only, so a URL that is not cached yields a 504 body and normally
            // no bytes.
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            val response = client.newCall(request).execute()
            val body = response.body() ?: return null
            val bytes = body.bytes()
            body.close() // closes the response as well
            // bytes?.isEmpty() != false holds for a null or an empty array, so a zero-length body
            // gives null rather than an empty pair.
            return if (bytes?.isEmpty() != false) null else Pair(bytes, body.contentType())
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun observeBytes(url: String): Observable<ValueHolder<Pair<ByteArray, String?>?>> {
        // applySchedulers runs before flatMap, so the lazy clientWithCache is first built inside
        // the stream rather than on the caller's thread.
        return Observable
                .just(url)
                .applySchedulers()
                .flatMap(Function<String, Observable<ValueHolder<Pair<ByteArray, String?>?>>> { url -> observeBytesWith(url, clientWithCache) })
    }

    @JvmStatic
    fun fetchBytesDefault(url: String): Pair<ByteArray, MediaType>? {
        return downloadBytes(url, clientWithCache)
    }

    fun observeBytesWith(url: String, client: OkHttpClient): Observable<ValueHolder<Pair<ByteArray, String?>?>> {
        return Observable.just(url).map {
            // RxJava 2 rejects null items, so a failed fetch is emitted as a holder with a null
            // value instead of ending the stream.
            ValueHolder(fetchBytes(it, client))
        }.applySchedulers()
    }

    @JvmStatic
    fun countBytes(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        // The subscription is not kept. Only non-null results update the counters, e.g. two
        // 1,000-byte downloads leave count at 2 and byteCount at 2000; atomics are used because
        // the callbacks run off the caller's thread.
        observeBytes(url).subscribe(object : ApiSubscriber<ValueHolder<Pair<ByteArray, String?>?>>() {
            override fun onNext(optionalResult: ValueHolder<Pair<ByteArray, String?>?>) {
                val bytes: Pair<ByteArray, String?>? = optionalResult.value
                if (bytes != null) {
                    count.incrementAndGet()
                    byteCount.addAndGet(bytes.first.size.toLong())
                }
            }
        })
    }

    private val downloadCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val cacheDir = with(context) { getCacheDirectory("download-cache", true) }
        // The maximum size is 32 * 1024 * 1024 = 33,554,432 bytes; OkHttp evicts the least
        // recently used entries beyond it.
        Cache(cacheDir, 32 * 1024 * 1024L)
    }

    @JvmStatic
    fun clearDownloadCache() {
        // If no request has touched the cache yet, this first access creates it and resolves its
        // directory.
        downloadCache.evictAll()
    }

    /**
     * Uses the external files directory unless the cache_location preference is "internal" or that
     * directory is missing or unreadable. getDir creates the private internal directory either
     * way.
     */
    fun Context.getCacheDirectory(cacheDirName: String, perBuildVersion: Boolean): File {
        val cacheLocation = GlobalPrefs.getGlobalSharedPrefs().getString("cache_location", "external")
        var cacheDir = getDir(cacheDirName, Context.MODE_PRIVATE) // if internal storage requested or external not available
        var otherDir: File? = getExternalFilesDir(cacheDirName)
        otherDir = otherDir?.takeIf { it.canRead() }

        if (otherDir != null && cacheLocation != "internal") {
            // Swaps the two, so otherDir always holds the location that was not chosen.
            cacheDir = otherDir.also { otherDir = cacheDir }
        }

        if (perBuildVersion) {
            // Posts a clear of the unchosen location, so a cache left over from the other location
            // is removed. otherDir may be null when external storage is unavailable.
            FlipboardManager.instance.post { MapUtils.clearDirectory(otherDir) }
        }

        return cacheDir
    }

    /**
     * OkHttp client that uses the app's cache directory for storing downloaded responses.
     * */
    private val clientWithCache: OkHttpClient by lazy {
        // newBuilder copies the shared client's settings, so these additions apply only to this
        // copy. DownloadCacheInterceptor is added first, so it sees the outgoing request before
        // the URL-rebuilding interceptor does.
        FlipboardManager.instance
                .networkManager
                .httpClient
                .newBuilder()
                .apply { networkInterceptors().add(DownloadCacheInterceptor()) }
                .addNetworkInterceptor(Interceptor {
                    // rebuilds the request from its own URL string
                    val request = it.request()
                    val urlString = request.url().toString()
                    it.proceed(request.newBuilder().url(urlString).build())
                })
                .cache(downloadCache)
                .build()
    }

}
