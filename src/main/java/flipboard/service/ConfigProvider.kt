package flipboard.service

import flipboard.json.JsonUtils
import flipboard.model.ConfigFirstLaunch

/** The app's settings from the server as they are now. */
object ConfigProvider {
    /**
     * Reads ServiceConfig.current on every call and keeps no copy of its own.
     */
    @JvmStatic
    fun getConfig(): ServiceConfig = ServiceConfig.current

    /** The server's first-launch settings (its firstlaunch.json file); null until a copy was fetched. */
    @JvmStatic
    fun getFirstLaunch(): ConfigFirstLaunch? =
            FlipboardManager.instance.getConfigLoader("firstlaunch.json").data?.let { JsonUtils.fromJson(it, ConfigFirstLaunch::class.java) }
}
