/*
 * Configures one process-wide Picasso instance over an OkHttp disk cache and an LRU memory cache,
 * and offers a fluent builder that loads images into views, bitmaps or bytes. A caller gets a
 * builder from with(), picks a source with a load overload, sets options, then ends with into,
 * observeInto, asBitmap, bytes, movie or preload. Options sit in mutable fields, so one builder
 * serves one request. GIFs, when animation is on, are fetched through the same client and decoded
 * to a Movie. They are shared through a weak Movie cache and a map of in-flight downloads, both
 * guarded by the movieCache lock.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.collection.ArrayMap
import flipboard.app.R
import flipboard.toolbox.AndroidUtil
import base.util.IOUtil
import flipboard.toolbox.PrefReader
import app.rx.ApiSubscriber
import app.rx.ActivityLifecycleProvider
import app.rx.ValueHolder
import com.jakewharton.rxbinding2.view.RxView
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.activities.SettingsDefaults
import flipboard.app.views.LoadingIndicator
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Okio
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Utility for loading images using Picasso, and animated GIFs as movies.
 */
object ImageLoader {

    /**
     * Read from the animate_gifs preference when imageDownloadClient is first built, which the
     * init block forces. into and loadIntoEvents check it before taking the GIF path.
     */
    var animateGifs = false
    private var cacheFile: File? = null

    /**
     * Built on first use, which the init block triggers through imageDownloadClient. It also
     * records the directory in cacheFile, so cacheSize reports null until this has run.
     */
    private val downloadCache by lazy {
        val imageCacheDir = DownloadCache.run { FlipboardManager.instance.appContext.getCacheDirectory("image-download-cache", true) }
        cacheFile = imageCacheDir
        // The preference holds a size with a two-letter unit, such as the default 128MB. The last
        // two characters are cut off and the number is read as mebibytes, with a floor of 32. For
        // example, 128MB gives 128 * 1024 * 1024 = 134217728 bytes, while 16MB is raised to 32
        // MiB.
        val size = PrefReader.getString(GlobalPrefs.getGlobalSharedPrefs(), "cache_size") ?: "128MB"
        val value = size.substring(0, size.length - 2).toLong()
            .coerceAtLeast(32)
        okhttp3.Cache(imageCacheDir, value * 1024 * 1024)
    }

    /**
     * Maps a GIF URL to its decoded Movie through a weak reference, so a Movie can be reclaimed
     * once nothing else holds it strongly. The code here reads and writes both this map and
     * drawableObservables only inside synchronized(movieCache).
     */
    val movieCache = ArrayMap<String, WeakReference<Movie>>(16)

    /**
     * Holds the shared, still-running download-and-decode observable for each GIF URL, so views
     * asking for the same GIF subscribe to one download instead of starting another. An entry is
     * removed when its shared upstream is disposed.
     */
    val drawableObservables: MutableMap<String, Observable<out Drawable>> = ArrayMap()
    val gifLogger: Logger = Logger.create("gif_loading")

    private val diskCacheName = "image_manager_disk_cache"
    /**
     * Preference flag that limits the deletion of the old disk cache directory in init to a single
     * run. The flag is written after the delete attempt, whatever its outcome.
     */
    private val clearedGlideCacheKey = "has_cleared_old_glide_cache"

    /**
     * Derived from the shared network client, so it keeps that client's settings, and adds the
     * image disk cache and network interceptors. Picasso downloads through it, and the GIF, byte
     * and cache-check paths pass it to DownloadCache, so all of them use the same disk cache.
     */
    val imageDownloadClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        animateGifs = FlipboardManager.instance.sharedPreferences.getBoolean("animate_gifs", SettingsDefaults.ANIMATE_GIFS)
        builder.cache(downloadCache)
        builder.networkInterceptors().add(UserAgentInterceptor())
        builder.addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val url = request.url().toString()
                val requestBuilder = request.newBuilder()
                requestBuilder.url(url)
                return chain.proceed(requestBuilder.build())
            }
        })
        builder.build()
    }

    /**
     * Picasso's memory cache, kept here so clearMemoryCache can empty it; it is assigned in init
     * before the Picasso singleton is built.
     */
    private val memoryCache: LruCache

    /**
     * Runs once, when the object is first touched; building the downloader forces
     * imageDownloadClient and with it downloadCache, animateGifs and cacheFile.
     * Picasso.setSingletonInstance only takes effect if Picasso.get() has not already created a
     * default instance, so Picasso.get() elsewhere has to run after this block for this
     * configuration to apply.
     */
    init {
        val context = FlipboardManager.instance.appContext
        memoryCache = LruCache(context)
        val builder = Picasso.Builder(context)
        builder.memoryCache(memoryCache)
        builder.downloader(OkHttp3Downloader(imageDownloadClient))
        Picasso.setSingletonInstance(builder.build())
        // After a delay, removes the image_manager_disk_cache directory under the app cache dir,
        // then writes the flag so later launches skip this step. If the app cache dir is null,
        // only the flag is written.
        if (!FlipboardManager.instance.sharedPreferences.getBoolean(clearedGlideCacheKey, false)) {
            FlipboardManager.instance.postDelayed(1000L) {
                val cacheDir = context.cacheDir
                if (cacheDir != null) {
                    IOUtil.deleteDirectory(File(cacheDir, diskCacheName))
                }
                FlipboardManager.instance.sharedPreferences.edit().putBoolean(clearedGlideCacheKey, true).apply()
            }
        }
    }

    // Keeps bitmap targets referenced until their request finishes
    private val targets: MutableSet<Target> = LinkedHashSet()

    /**
     * Empties the OkHttp disk cache shared by Picasso and DownloadCache. An IOException from
     * eviction is only printed, so callers see no failure.
     */
    @JvmStatic
    fun clearDownloadCache() {
        try {
            downloadCache.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    /**
     * Drops every bitmap held in Picasso's memory cache; the disk cache is left as it is.
     */
    @JvmStatic
    fun clearMemoryCache() {
        memoryCache.clear()
    }

    /**
     * @return the current size of the cache and that size plus the available space,
     * both as human readable byte sizes.
     */
    @JvmStatic
    fun cacheSize(): Pair<String, String>? {
        // Null when downloadCache has not been created yet, because cacheFile is set only inside
        // its initializer.
        val cacheDir = cacheFile
        if (cacheDir != null) {
            val size = IOUtil.directorySize(cacheDir)
            val cacheString: String = IOUtil.formatBytes(size)
            // Free space that cannot be read counts as 0, so the second value then equals the
            // current size. Otherwise, with 40 MiB cached and 1 GiB free, it is formatBytes of the
            // sum.
            val free: Long = try {
                AndroidUtil.availableSpace(cacheDir)
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
            val maxSize: String = IOUtil.formatBytes(free + size)
            return Pair(cacheString, maxSize)
        }
        return null
    }

    /**
     * Holds every option of one request in mutable fields and resolves them only when a terminal
     * call runs, so options set afterwards do not affect a load already started. Fields with
     * public getters and private setters can be read from outside but are changed only by the
     * builder methods. An image source takes precedence over the plain url whenever it yields a
     * URL for the requested size.
     */
    private class RequestBuilderImpl(context: Context) : LoadRequest {
        var mediaView: FLMediaView? = null
            private set
        private var fade = true
        private var placeholderResId: Int = 0
        private var placeholderDrawable: Drawable? = null
        private var skipCache: Boolean = false
        private var scaleType: ImageView.ScaleType? = null
        /**
         * overrideWidth and overrideHeight reach SizeTransformation only while overrideSizeSet is
         * true; resizeDefault sets them to 0 and -1.
         */
        var overrideSizeSet: Boolean = false
            private set
        var overrideWidth = 0
            private set
        private var disableMovie: Boolean = false
        private var cropToCircle: Boolean = false
        private var disableOnDemand: Boolean = false
        var useArgb: Boolean = false
            private set
        private var image: ImageSource? = null
        private var url: String? = null
        var overrideHeight = -1
            private set

        /**
         * Each image overload replaces any earlier image source, and a null image clears it.
         * load(url) leaves the image untouched, and the url is used only when the image source
         * yields no URL.
         */
        override fun load(image: ValidImage?): LoadRequest {
            this.image = if (image != null) ValidImageSource(image) else null
            return this
        }

        override fun load(url: String?): LoadRequest {
            this.url = url
            return this
        }

        /**
         * Wraps the image in GifImageSource, where the ValidImage overload uses ValidImageSource;
         * after that, both go through the same ImageSource calls.
         */
        override fun load(image: Image?): LoadRequest {
            this.image = if (image != null) GifImageSource(image) else null
            return this
        }

        /**
         * Creates an observable that emits a bitmap at the given size and then completes.
         */
        override fun asBitmap(width: Int, height: Int): Observable<Bitmap> {
            // Rejects non-positive sizes before any work. The message goes to the main logger
            // under Logger.tag, or Logger.tag plus ": " and the logger name for other loggers,
            // which is the tag scheme every log call here uses.
            if (width <= 0 || height <= 0) {
                val logger = Logger.main
                if (logger.isEnabled) {
                    Log.e(
                        if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                        "Width and height are " + width + "x" + height
                    )
                }
                throw IllegalArgumentException("Width and height must be > 0")
            }

            // The URL is resolved at screen size, not at width x height; the given size only
            // drives applyOverride. A missing URL is reported and returned as an error observable
            // rather than thrown.
            val resolvedUrl = resolvedUrl()

            if (resolvedUrl == null) {
                val e = RuntimeException("No valid image to load")
                e.printStackTrace()
                ErrorReporter.report(e, null)
                return Observable.error(e)
            }

            // Nothing is requested until subscription; the Picasso request is built on subscribe,
            // on the main thread through subscribeOn.
            val observable = Observable.create(ObservableOnSubscribe<Bitmap> { emitter ->
                val rb = Picasso.get().load(resolvedUrl)
                rb.priority(priority())
                applyOverride(width, height, rb)
                if (overrideSizeSet) {
                    rb.transform(SizeTransformation(overrideWidth, overrideHeight))
                }
                if (cropToCircle) {
                    rb.transform(CircleCropTransformation())
                }
                rb.config(if (useArgb) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                if (skipCache) {
                    rb.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                }

                // On success it emits the bitmap and completes; on failure it errors. In both
                // cases it removes itself from targets, so finished callbacks are not kept.
                val callback: Target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        emitter.onNext(bitmap)
                        emitter.onComplete()
                        targets.remove(this)
                    }

                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                        emitter.onError(e)
                        targets.remove(this)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }
                // Disposing cancels the Picasso request and releases the target through
                // FlipboardManager.post, the same route used to start the load below.
                emitter.setCancellable {
                    FlipboardManager.instance.post {
                        Picasso.get().cancelRequest(callback)
                        targets.remove(callback)
                    }
                }
                // Picasso holds a Target only weakly, so this set is what keeps the anonymous
                // callback alive until one of its methods removes it.
                targets.add(callback)
                FlipboardManager.instance.post { rb.into(callback) }

            }).subscribeOn(AndroidSchedulers.mainThread())
            return observable

        }

        /**
         * Asks for an unbounded size with fitCenter set. Because scaleType is then non-null,
         * applyOverride skips the focus-point branch and uses resize(MAX_VALUE, MAX_VALUE) with
         * onlyScaleDown and centerInside, so the bitmap keeps its natural size. fitCenter stays
         * set on this builder afterwards.
         */
        override fun asBitmap(): Observable<Bitmap> {
            val expectWidth = Integer.MAX_VALUE
            val expectedHeight = Integer.MAX_VALUE
            this.fitCenter()
            return asBitmap(expectWidth, expectedHeight)
        }

        /**
         * Recording the media view enables the data-saving cache check, the GIF path and
         * download-based priority for this request.
         */
        override fun observeInto(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            return intoEvents(mediaView.getOrCreateImageView())
        }

        override fun into(mediaView: FLMediaView) {
            this.mediaView = mediaView
            into(mediaView.getOrCreateImageView())
        }

        /**
         * Branches are tried in order: the cache check when mobile data is restricted, then the
         * animated GIF path, then an immediate Picasso load if the view already has a size, and
         * otherwise a wait for its first sized layout. The first two need a media view, so a fresh
         * builder given only an ImageView goes straight to Picasso. Errors from the observable
         * paths are only printed by LogErrorSubscriber.
         */
        override fun into(target: ImageView) {
            val image = image
            if (image != null) {
                val mediaView = mediaView
                mediaView?.setOriginalSize(image.originalWidth(), image.originalHeight())
            }


            val resolvedUrl = resolvedUrl()
            val mediaView = mediaView
            if (resolvedUrl != null && mediaView != null && !disableOnDemand && FlipboardManager.instance.networkManager.isMobileDataRestricted) {
                loadWithView(resolvedUrl, target, mediaView).subscribe(LogErrorSubscriber())
            } else if (animateGifs && !disableMovie && mediaView != null && isGif()) {
                // If decoding or downloading the movie fails, the same view falls back to a
                // regular Picasso load.
                loadMovie(target).bindToView(target).onErrorResumeNext(picassoIntoEvents(target)).subscribe(LogErrorSubscriber())
            } else if (target.width > 0 && target.height > 0) {
                loadImage(target)
            } else {
                // Wait until the view has been laid out with a size
                RxView.layoutChangeEvents(target)
                    .filter { target.width > 0 && target.height > 0 }
                    .firstElement()
                    .doOnSuccess { loadImage(target) }
                    .compose(ActivityLifecycleProvider.bind(target))
                    .subscribe(ApiSubscriber())
            }
        }

        /**
         * Mirrors into but returns the load as an observable. A null or blank URL shows the
         * placeholder and emits the view at once instead of failing.
         */
        private fun intoEvents(view: ImageView): Observable<View> {
            val mediaView = mediaView
            val image = image
            if (image != null && mediaView != null) {
                mediaView.setOriginalSize(image.originalWidth(), image.originalHeight())
            }
            val resolvedUrl = resolvedUrl()
            if (resolvedUrl != null && !resolvedUrl.isBlank()) {
                return if (mediaView != null && !this.disableOnDemand && FlipboardManager.instance.networkManager.isMobileDataRestricted) {
                    loadWithView(resolvedUrl, view, mediaView)
                } else {
                    loadIntoEvents(view)
                }
            }
            loadPlaceholder(view)
            return Observable.just(view)
        }

        /**
         * Precedence is the explicit drawable, then the resource id, then the first of the image's
         * colors as a flat colour. Failing all of these, the view is cleared so a previous image
         * does not stay visible.
         */
        private fun loadPlaceholder(target: ImageView) {
            val image = image
            val placeholderDrawable = placeholderDrawable
            if (placeholderDrawable != null) {
                target.setImageDrawable(placeholderDrawable)
            } else if (placeholderResId > 0) {
                target.setImageResource(placeholderResId)
            } else if (image != null && image.colors().isNotEmpty()) {
                target.setImageDrawable(ColorDrawable(image.colors()[0]))
            } else {
                target.setImageDrawable(null)
            }
        }

        /**
         * Returns true if a GIF should be used as this image source: the image source is not marked as still,
         * and the GIF URL has the "gif" extension.
         */
        override fun isGif(): Boolean {
            // With an image not marked still and a GIF URL whose path ends in .gif this gives
            // true. A still image, or any other extension, gives false.
            val image = image
            return !(image != null && image.isStill()) && MimeTypeMap.getFileExtensionFromUrl(gifUrl()) == "gif"
        }


        /**
         * The GIF URL of the image source if present, otherwise the regular URL.
         */
        private fun gifUrl(): String? {
            val image = image
            if (image != null) {
                val gifUrl = image.gifUrl()
                if (gifUrl != null) {
                    return gifUrl
                }
            }
            return url
        }

        /**
         * Shows the placeholder (unlike loadPlaceholder, with no colour fallback) and resets
         * progress. It then takes the decoded Movie from the weak cache, or joins or starts a
         * shared download. Creating the ProgressListener tags currentView, so progress from an
         * older GIF load on the same view stops being forwarded.
         */
        private fun loadMovie(currentView: ImageView): Observable<View> {
            val placeholderDrawable = placeholderDrawable
            if (placeholderDrawable != null) {
                currentView.setImageDrawable(placeholderDrawable)
            } else if (placeholderResId > 0) {
                currentView.setImageResource(placeholderResId)
            }
            if (mediaView != null) {
                mediaView!!.setDownloadProgress(0f)
            }

            val progressListener = if (mediaView != null) ProgressListener(mediaView!!, currentView) else null
            val gifUrl = gifUrl() ?: return Observable.error(NullPointerException("gifUrl is null"))
            // Lookup and creation each hold the movieCache lock, and the second block checks the
            // map again. Two views asking for the same URL at once therefore end up sharing one
            // observable.
            val drawable: MovieDrawable? = synchronized(movieCache) {
                getDrawableInMemory(gifUrl)
            }

            val observable: Observable<out Drawable>
            if (drawable != null) {
                val logger = gifLogger
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                        "Already had drawable for url: " + gifUrl
                    )
                }
                observable = Observable.just(drawable)
            } else {
                observable = synchronized(movieCache) {
                    // Reuses a stored in-flight observable when there is one. Otherwise it
                    // downloads through DownloadCache, decodes on the computation scheduler and
                    // delivers on the main thread, and share() lets every subscriber use that
                    // single download.
                    val createdObservable: Observable<out Drawable> = drawableObservables[gifUrl] ?: DownloadCache.getBytesObservableWith(gifUrl, imageDownloadClient)
                        .observeOn(Schedulers.computation())
                        .map { result: ResponseBody? -> decodeMovie(gifUrl, result!!, progressListener) }
                        .doOnDispose {
                            synchronized(movieCache) {
                                drawableObservables.remove(gifUrl)
                                val logger = gifLogger
                                if (logger.isEnabled) {
                                    Log.d(
                                        if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                                        "Unsubscribed, removing observable, for url: " + gifUrl + ", " + drawableObservables.size + " left"
                                    )
                                }
                            }
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .share()
                    val logger = gifLogger
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                            "Caching observable for url: " + gifUrl + ", " + drawableObservables.size + " cached"
                        )
                    }
                    // Also runs when the observable came from the map, which just rewrites the
                    // same entry.
                    drawableObservables[gifUrl] = createdObservable
                    createdObservable
                }
            }

            // Runs on the main thread for each delivered drawable: it sets the drawable on the
            // view, hides any LoadingIndicator inside the media view and sets progress to 1.
            // Animation starts only if the media view reports isDownloaded (or there is none) and
            // the view is on screen; the result is then mapped to the view.
            return observable.doOnNext(Consumer<Drawable> { loadedDrawable: Drawable ->
                val logger = gifLogger
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                        "Got result for url: " + gifUrl
                    )
                }
                currentView.setImageDrawable(loadedDrawable)
                if (loadedDrawable is Animatable) {
                    var startAnimation = true
                    val view = mediaView
                    if (view != null) {
                        startAnimation = view.isDownloaded
                        val loadingIndicator = AndroidUtil.findViewOfType(view, LoadingIndicator::class.java)
                        if (loadingIndicator != null) {
                            loadingIndicator.hide()
                        }
                        view.setDownloadProgress(1f)
                    }
                    if (startAnimation && AndroidUtil.isOnScreen(currentView)) {
                        loadedDrawable.start()
                    }
                }
            }).map(Function<Drawable, View> { currentView })
        }

        /**
         * Decodes the whole body into a Movie on the calling thread, forwarding progress, and then
         * closes the body. A null Movie, or one without a positive duration, is thrown as an
         * error, which the caller's fallback turns into a Picasso load. Each call returns a new
         * MovieDrawable around the cached Movie.
         */
        private fun decodeMovie(gifUrl: String, result: ResponseBody, progressListener: ProgressListener?): MovieDrawable {
            val movie = Movie.decodeStream(Okio.buffer(object : ForwardingSource(result.source()) {
                private var totalBytesRead = 0L

                @Throws(IOException::class)
                override fun read(sink: Buffer, byteCount: Long): Long {
                    // Counts bytes as decodeStream pulls them, and end-of-stream (-1) adds 0. With
                    // a contentLength of 1000000 and 250000 bytes read, the reported progress is
                    // 0.25.
                    val bytesRead = super.read(sink, byteCount)
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                    progressListener?.onProgress(totalBytesRead.toFloat() / result.contentLength())
                    return bytesRead
                }
            }).inputStream())
            IOUtil.closeQuietly(result)
            if (movie == null || movie.duration() <= 0) {
                throw RuntimeException("Invalid movie")
            }
            synchronized(movieCache) {
                val logger = gifLogger
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                        "Saving Movie to weak cache for url: " + gifUrl
                    )
                }
                // Cached weakly, so later lookups succeed only while the Movie is still strongly
                // reachable elsewhere.
                movieCache.put(gifUrl, WeakReference(movie))
            }
            return MovieDrawable(movie)
        }

        /**
         * The caller must hold the movieCache lock. Returns a fresh MovieDrawable for a live
         * cached Movie, or null when the URL is absent or its Movie has been collected.
         */
        private fun getDrawableInMemory(gifUrl: String): MovieDrawable? {
            var movieDrawable: MovieDrawable? = null
            val inMemory = movieCache[gifUrl]
            if (inMemory != null) {
                val movie = inMemory.get()
                if (movie != null) {
                    movieDrawable = MovieDrawable(movie)
                }
            }
            return movieDrawable

        }

        /**
         * Uses the same GIF test as into, and a failed movie load falls back to picassoIntoEvents
         * on the same view.
         */
        private fun loadIntoEvents(view: ImageView): Observable<View> {
            return if (animateGifs && !disableMovie && mediaView != null && isGif()) {
                loadMovie(view).bindToView(view).onErrorResumeNext(picassoIntoEvents(view))
            } else {
                picassoIntoEvents(view)
            }
        }

        /**
         * Fails at once when no URL resolves. Otherwise it completes any emitter an earlier load
         * left in the view's tag, so that subscriber finishes instead of waiting on a load Picasso
         * has replaced for this view. It then waits for a sized layout and loads once.
         */
        private fun picassoIntoEvents(view: ImageView): Observable<View> {
            val exception = if (resolvedUrl() == null) RuntimeException("No valid image to load") else null
            if (exception != null) {
                return Observable.error<View>(exception)
            }
            // Complete the previous load on this view
            val previous = view.getTag(R.id.image_load_subscriber_tag) as Emitter<*>?
            if (previous != null) {
                previous.onComplete()
            }
            var currentEmitter: ObservableEmitter<View>? = null
            // Starting with just(view) lets an already sized view pass the filter at once. Layout
            // changes cover a view that is still 0 x 0, and take(1) limits this to one load.
            val observable = Observable.just(view)
                .concatWith(RxView.layoutChanges(view).map { view })
                .filter { it.width > 0 && it.height > 0 }
                .take(1L)
                .flatMap { sizedView: ImageView ->
                    Observable.create(ObservableOnSubscribe<View> { emitter ->
                        currentEmitter = emitter
                        // The tag records the emitter now tied to this view. doOnDispose clears
                        // the tag only while it still points to this emitter, so disposing an old
                        // load never erases a newer load's tag.
                        view.setTag(R.id.image_load_subscriber_tag, emitter)
                        loadImage(sizedView, emitter)
                    })
                }
                .doOnDispose {
                    if (currentEmitter === view.getTag(R.id.image_load_subscriber_tag)) {
                        view.setTag(R.id.image_load_subscriber_tag, null)
                    }
                }
            return observable.bindToView(view)
        }

        /**
         * Builds the Picasso request for the view's current size, using sizedUrl so the image
         * source can pick a URL that matches those dimensions. Placeholder precedence matches
         * loadPlaceholder. With an emitter, success emits the view and completes and errors are
         * passed on; without one, nothing reports the outcome.
         */
        private fun loadImage(target: ImageView, emitter: ObservableEmitter<View>? = null) {
            val image = image
            val rb = Picasso.get().load(sizedUrl(target.width, target.height))
            rb.priority(priority())
            applyOverride(target.width, target.height, rb)
            val placeholderDrawable = placeholderDrawable
            if (placeholderDrawable != null) {
                rb.placeholder(placeholderDrawable)
            } else if (placeholderResId > 0) {
                rb.placeholder(placeholderResId)
            } else if (image != null) {
                val color: IntArray = image.colors()
                if (color.isNotEmpty()) {
                    rb.placeholder(ColorDrawable(color[0]))
                }
            }
            if (!fade) {
                rb.noFade()
            }

            if (overrideSizeSet) {
                rb.transform(SizeTransformation(overrideWidth, overrideHeight))
            }
            if (cropToCircle) {
                rb.transform(CircleCropTransformation())
            }
            rb.config(if (useArgb) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (skipCache) {
                rb.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
            }

            if (emitter != null) {
                rb.into(target, object : Callback {
                    override fun onError(e: Exception) {
                        emitter.onError(e)
                    }

                    override fun onSuccess() {
                        emitter.onNext(target)
                        emitter.onComplete()
                    }
                })
            } else {
                rb.into(target)
            }
        }

        /**
         * With a focus point and no scale type, PointFSize receives the exact width, height and
         * point, which then must be positive. Otherwise the image is resized to fit within width x
         * height without upscaling, using centerCrop for no scale type or CENTER_CROP and
         * centerInside for FIT_CENTER. No crop mode is set for any other scale type.
         */
        private fun applyOverride(width: Int, height: Int, rb: RequestCreator) {
            val image = image
            val anchorPoint = if (image != null) image.focusPoint() else null
            if (anchorPoint != null && scaleType == null) {
                require(width > 0 && height > 0) {
                    "Invalid width or height " + width + " x " + height
                }
                rb.transform(PointFSize(width, height, anchorPoint))
            } else {
                rb.resize(width, height)
                rb.onlyScaleDown()
                val scaleType = scaleType
                if (scaleType != null && scaleType != ImageView.ScaleType.CENTER_CROP) {
                    if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                        rb.centerInside()
                    }
                } else {
                    rb.centerCrop()
                }
            }
        }

        /**
         * DownloadCache.isReachable is asked about the URL on an io thread. On the main thread, a
         * true answer loads normally. A false answer shows the placeholder and passes this request
         * to the media view through setOnDemandImageUrl, and the view is emitted in both cases.
         */
        private fun loadWithView(resolvedUrl: String, currentView: ImageView, mediaView: FLMediaView): Observable<View> {
            return Observable.just(resolvedUrl)
                .subscribeOn(Schedulers.io()) // check the cache on a background thread
                .map { url: String -> DownloadCache.isReachable(url, imageDownloadClient) }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { fromCache: Boolean ->
                    if (fromCache) {
                        loadIntoEvents(currentView)
                    } else {
                        loadPlaceholder(currentView)
                        mediaView.setOnDemandImageUrl(this)
                        Observable.just<View>(currentView)
                    }
                }
        }

        /**
         * Whether the image at the given size is in the download cache.
         */
        override fun isCached(width: Int, height: Int): Boolean {
            // Checks the URL chosen for this exact size, which may differ from the screen-sized
            // URL used by the data-saving path in into. Returns false when no URL resolves.
            val sizedUrl = sizedUrl(width, height)
            return if (sizedUrl != null) DownloadCache.isReachable(sizedUrl, imageDownloadClient) else false
        }

        /**
         * Returns an Observable that emits the [okhttp3.ResponseBody] for the resolved URL.
         */
        override fun movie(): Observable<ResponseBody> {
            // Uses the screen-sized resolved URL, not gifUrl(). A null body from DownloadCache
            // would fail the stream with a NullPointerException.
            val url = resolvedUrl()
            return if (url != null) {
                DownloadCache.getBytesObservableWith(url, imageDownloadClient).map { it!! }
            } else {
                Observable.error(NullPointerException("url is null"))
            }
        }

        /**
         * Blocking download through DownloadCache; the result is null when no URL resolves and
         * otherwise whatever downloadBytes returns.
         */
        override fun bytes(): Pair<ByteArray, MediaType>? {
            val url = resolvedUrl()
            return if (url != null) DownloadCache.downloadBytes(url, imageDownloadClient) else null
        }

        /**
         * Without a media view the priority is NORMAL. With one, a media view that reports
         * isDownloaded gets HIGH and any other gets LOW.
         */
        private fun priority(): Picasso.Priority {
            if (mediaView == null) {
                return Picasso.Priority.NORMAL
            }
            val downloaded = mediaView!!.isDownloaded
            if (downloaded) {
                return Picasso.Priority.HIGH
            } else {
                return Picasso.Priority.LOW
            }
        }

        /**
         * This setter and the ones below only record a flag and return this for chaining; nothing
         * takes effect until a terminal call.
         */
        override fun noFade(): RequestBuilderImpl {
            this.fade = false
            return this
        }

        override fun fade(): RequestBuilderImpl {
            this.fade = true
            return this
        }

        override fun argb8888(): RequestBuilderImpl {
            this.useArgb = true
            return this
        }

        override fun fitCenter(): RequestBuilderImpl {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        override fun centerCrop(): RequestBuilderImpl {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun skipCache(): RequestBuilderImpl {
            this.skipCache = true
            return this
        }

        override fun disableOnDemand(): RequestBuilderImpl {
            this.disableOnDemand = true
            return this
        }

        /**
         * Returns null, not an error observable, when no URL resolves.
         */
        override fun bytesWithCache(): Observable<ValueHolder<Pair<ByteArray, String?>?>>? {
            val resolvedUrl = resolvedUrl()
            if (resolvedUrl == null) {
                RuntimeException("No valid image to load")
                return null
            }
            return DownloadCache.observeBytesWith(resolvedUrl, imageDownloadClient)
        }

        /**
         * sizedUrl asks the source for the given size and resolvedUrl asks for the screen size;
         * both fall back to the plain url.
         */
        private fun sizedUrl(width: Int, height: Int): String? {
            val image = image
            if (image != null) {
                val imageSize = image.urlForSize(width, height)
                if (imageSize != null) {
                    return imageSize
                }
            }
            return url
        }


        private fun resolvedUrl(): String? {
            val image = image
            if (image != null) {
                val resolved = image.urlForSize(AndroidUtil.screenWidth(), AndroidUtil.screenHeight())
                if (resolved != null) {
                    return resolved
                }
            }
            return url
        }

        /**
         * Only records the size; loadImage and asBitmap add it as a SizeTransformation after any
         * transformation that applyOverride adds.
         */
        override fun resize(width: Int, height: Int): RequestBuilderImpl {
            overrideSizeSet = true
            this.overrideWidth = width
            this.overrideHeight = height
            return this
        }

        override fun resizeDefault(): RequestBuilderImpl {
            resize(0, -1)
            return this
        }

        override fun placeholder(placeholderResId: Int): RequestBuilderImpl {
            this.placeholderResId = placeholderResId
            return this
        }

        override fun placeholder(drawable: Drawable): RequestBuilderImpl {
            this.placeholderDrawable = drawable
            return this
        }

        override fun disableMovie(): RequestBuilderImpl {
            disableMovie = true
            return this
        }

        override fun circleCrop(): RequestBuilderImpl {
            cropToCircle = true
            return this
        }

        /**
         * Downloads the image at screen size into the caches without showing it.
         */
        override fun preload() {
            val url = resolvedUrl() ?: return
            Picasso.get().load(url).fetch()
        }
    }

    /**
     * Prints the error's stack trace and does nothing else with it.
     */
    class LogErrorSubscriber : ApiSubscriber<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards GIF download progress to the media view while the image view still belongs to this load.
     */
    class ProgressListener(private var mediaView: FLMediaView?, private var imageView: ImageView?) : Runnable {
        /**
         * Holds only the latest value, and run reads it when the posted runnable executes, so
         * several quick updates may show just the newest.
         */
        private var progress = 0f

        init {
            imageView?.setTag(R.id.animated_gif_loading_tag, this)
        }

        /**
         * Forwards progress only while the image view's tag still points at this listener. Once
         * another load retags the view, both references are dropped, so later updates are ignored
         * and neither view is held.
         */
        fun onProgress(progress: Float) {
            if (mediaView != null) {
                if (imageView?.getTag(R.id.animated_gif_loading_tag) === this) {
                    this.progress = progress
                    FlipboardManager.instance.post(this)
                } else {
                    mediaView = null
                    imageView = null
                }
            }
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }


    /**
     * Builder for creating an image load request.
     */
    interface RequestBuilder {
        /**
         * load is the only way to obtain a LoadRequest, and only LoadRequest exposes the terminal
         * calls.
         */
        fun load(image: Image?): LoadRequest
        fun load(image: ValidImage?): LoadRequest
        fun load(url: String?): LoadRequest
        fun placeholder(placeholderResId: Int): RequestBuilder
        fun resize(width: Int, height: Int): RequestBuilder
        fun placeholder(drawable: Drawable): RequestBuilder
        fun disableMovie(): RequestBuilder
        fun noFade(): RequestBuilder
        fun fade(): RequestBuilder
        fun argb8888(): RequestBuilder
        fun fitCenter(): RequestBuilder
        fun resizeDefault(): RequestBuilder
        fun circleCrop(): RequestBuilder
    }

    /**
     * Once load is called, the request is ready to be executed.
     */
    interface LoadRequest : RequestBuilder {
        /**
         * These overrides narrow the return type to LoadRequest, so chaining after load keeps the
         * terminal calls in reach.
         */
        override fun placeholder(placeholderResId: Int): LoadRequest
        override fun resize(width: Int, height: Int): LoadRequest
        override fun placeholder(drawable: Drawable): LoadRequest
        fun asBitmap(): Observable<Bitmap>
        fun observeInto(mediaView: FLMediaView): Observable<View>
        fun into(target: ImageView)
        fun asBitmap(width: Int, height: Int): Observable<Bitmap>
        fun into(mediaView: FLMediaView)
        fun isCached(width: Int, height: Int): Boolean
        fun bytes(): Pair<ByteArray, MediaType>?
        override fun fitCenter(): LoadRequest
        override fun resizeDefault(): LoadRequest
        fun bytesWithCache(): Observable<ValueHolder<Pair<ByteArray, String?>?>>?
        fun skipCache(): LoadRequest
        fun centerCrop(): LoadRequest
        fun isGif(): Boolean
        fun movie(): Observable<ResponseBody>
        fun disableOnDemand(): LoadRequest
        override fun circleCrop(): LoadRequest
        fun preload()
    }

    /**
     * Creates a new image request builder.
     */
    @JvmStatic
    fun with(application: Context): RequestBuilder {
        // Each call returns a new builder, so options never carry over between requests.
        return RequestBuilderImpl(application)
    }

}
