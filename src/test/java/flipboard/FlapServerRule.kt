package flipboard

import android.os.Looper
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.server.FlapServer
import java.io.File

/**
 * Starts the stand-in API server for one test and points the app at it, on a fresh install: no
 * settings (so a first launch) and no user. The app's core outlives a test, so both are reset before
 * and after it.
 */
class FlapServerRule : ExternalResource() {
    lateinit var server: FlapServer

    override fun before() {
        server = FlapServer.start(File("stubs/flap-data.json"))
        // Cleared before the base URL is written, or the clear would wipe it.
        freshInstall()
        FlipboardManager.instance.sharedPreferences.edit().putString(FlapClient.PREF_BASE_URL, server.baseUrl).commit()
    }

    override fun after() {
        server.stop()
        freshInstall()
    }

    private fun freshInstall() {
        FlipboardManager.instance.sharedPreferences.edit().clear().commit()
        FlipboardManager.instance.setUser(User(null))
    }

    /** Runs the main looper until [until] holds, or about ten seconds have passed. */
    fun settle(until: () -> Boolean) {
        // 200 passes of idling plus a 50 ms sleep make about ten seconds. On timeout it returns
        // quietly, and the caller's next assertion reports the failure.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            // The sleep gives other threads time to hand server replies to the main looper.
            Thread.sleep(50)
        }
    }
}
