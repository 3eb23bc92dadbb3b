package flipboard.service

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One configuration file of the server (config.json, services.json, ...): the copy kept on the
 * device, refreshed from the API ([FlapNetwork.getConfigFile]) when first asked for.
 */
class ConfigLoader private constructor(val name: String) {

    /**
     * Serialized because new versions are emitted from the IO threads.
     */
    private val updates = PublishSubject.create<ConfigLoader>().toSerialized()

    private fun file(): File = File(File(FlipboardManager.instance.appContext.filesDir, "config"), name)

    /** The file's text; null until a copy was fetched. */
    @Volatile
    var data: String? = null
        /**
         * Written by refresh on an IO thread and read from any thread; being volatile, readers see
         * the latest text.
         */
        private set

    /** Emits this loader each time a new version of the file arrives. */
    fun observe(): Observable<ConfigLoader> = updates

    /** Told each version of the file as it arrives, or that fetching it failed. */
    interface ConfigListener {
        /** [data] is the text of [uri]; an [IOException] says it could not be read and is told as a failure. */
        @Throws(IOException::class)
        fun onDataLoaded(uri: String, data: ByteArray, isFromCache: Boolean)

        fun onLoadFailed(errorMessage: String)
    }

    /**
     * Copy-on-write so listeners can be added or removed while a version is being told on an IO
     * thread.
     */
    private val listeners = CopyOnWriteArrayList<ConfigListener>()

    /** Adds [listener], which is told the kept copy at once, if there is one, then each new version. */
    fun addListener(listener: ConfigListener) {
        listeners.add(listener)
        // A listener added late hears the kept copy at once, with isFromCache true.
        data?.let { deliver(listener, it, true) }
    }

    fun removeListener(listener: ConfigListener) {
        listeners.remove(listener)
    }

    private fun deliver(listener: ConfigListener, text: String, isFromCache: Boolean) {
        try {
            // The uri told to the listener is the file name.
            listener.onDataLoaded(name, text.toByteArray(Charsets.UTF_8), isFromCache)
        } catch (e: IOException) {
            listener.onLoadFailed(e.message ?: e.toString())
        }
    }

    /** Fetches the file from the server; a new version is stored and told to the observers. */
    fun refresh() {
        FlipboardManager.instance.flapClient.network.getConfigFile(name)
                .subscribeOn(Schedulers.io())
                .subscribe({ body ->
                    val text = body.string()
                    // An unchanged text is neither written nor told, so listeners and observers
                    // hear only real changes.
                    if (text != data) {
                        val file = file()
                        // Creates the config folder before the first write.
                        file.parentFile?.mkdirs()
                        file.writeText(text)
                        data = text
                        updates.onNext(this)
                        listeners.forEach { deliver(it, text, false) }
                    }
                }, { error ->
                    android.util.Log.w("flipboard", "could not fetch $name: $error")
                    // Failures reach the listeners only; observe() never sees an error and stays
                    // open.
                    listeners.forEach { it.onLoadFailed(error.toString()) }
                })
    }

    companion object {
        private val loaders = HashMap<String, ConfigLoader>()

        /** The loader of [name], reading the kept copy at once and refreshing it from the server. */
        @JvmStatic
        fun get(name: String): ConfigLoader {
            // Under the lock, so each name gets one loader and one first refresh.
            synchronized(loaders) {
                loaders[name]?.let { return it }
                val loader = ConfigLoader(name)
                loaders[name] = loader
                val file = loader.file()
                if (file.exists()) {
                    // Read on the calling thread, so a kept copy is in data before get returns.
                    loader.data = file.readText()
                }
                // Runs in the background; the stored copy is replaced only when the server's text
                // differs.
                loader.refresh()
                return loader
            }
        }
    }
}
