package flipboard.mraid

import android.content.Context
import okio.Okio
import java.io.IOException
import java.nio.charset.Charset

/**
 * A class that provides access to the MRAID injected JavaScript.
 * This implementation lazy loads the script into a private field and provides access
 * via the [MraidScriptLoader.loadScript] method.
 */
object MraidScriptLoader {

    private var cachedScript: String? = null

    /**
     * Load the MRAID script from the app assets, or return it from the cache if it was
     * already loaded. An empty string is cached if the script can't be read.
     *
     * @param context The context used to get application resources and load the JavaScript
     * resource file from. The context is only used within this method so no reference is
     * held to it.
     */
    @Synchronized
    fun loadScript(context: Context): String {
        // A failed read caches the empty string, so later calls return it without retrying.
        if (cachedScript == null) {
            // Script hasn't been loaded. Load it up.
            cachedScript = try {
                Okio.buffer(Okio.source(context.assets.open("mraid.js"))).use {
                    it.readString(Charset.forName("UTF-8"))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }
        // The cast is safe because the block above always assigns a non-null value, either the
        // script text or an empty string.
        return cachedScript as String
    }

}
