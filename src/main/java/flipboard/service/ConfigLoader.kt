package flipboard.service

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File

/**
 * One configuration file of the server (config.json, services.json, ...): the copy kept on the
 * device, refreshed from the API ([FlapNetwork.getConfigFile]) when first asked for.
 */
class ConfigLoader private constructor(val name: String) {

    private val updates = PublishSubject.create<ConfigLoader>().toSerialized()

    private fun file(): File = File(File(FlipboardManager.instance.appContext.filesDir, "config"), name)

    /** The file's text; null until a copy was fetched. */
    @Volatile
    var data: String? = null
        private set

    /** Emits this loader each time a new version of the file arrives. */
    fun observe(): Observable<ConfigLoader> = updates

    /** Fetches the file from the server; a new version is stored and told to the observers. */
    fun refresh() {
        FlipboardManager.instance.flapClient.network.getConfigFile(name)
                .subscribeOn(Schedulers.io())
                .subscribe({ body ->
                    val text = body.string()
                    if (text != data) {
                        val file = file()
                        file.parentFile?.mkdirs()
                        file.writeText(text)
                        data = text
                        updates.onNext(this)
                    }
                }, { error -> android.util.Log.w("flipboard", "could not fetch $name: $error") })
    }

    companion object {
        private val loaders = HashMap<String, ConfigLoader>()

        /** The loader of [name], reading the kept copy at once and refreshing it from the server. */
        @JvmStatic
        fun get(name: String): ConfigLoader {
            synchronized(loaders) {
                loaders[name]?.let { return it }
                val loader = ConfigLoader(name)
                loaders[name] = loader
                val file = loader.file()
                if (file.exists()) {
                    loader.data = file.readText()
                }
                loader.refresh()
                return loader
            }
        }
    }
}
