package flipboard.service

/** The app's settings from the server as they are now. */
object ConfigProvider {
    @JvmStatic
    fun getConfig(): ServiceConfig = ServiceConfig.current
}
