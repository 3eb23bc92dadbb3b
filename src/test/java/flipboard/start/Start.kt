package flipboard.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import flipboard.util.SignInHelper
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.FlapServer
import java.io.File

/**
 * The start command (see README): starts the stand-in API server, points the app at it, launches
 * LaunchActivity the way the launcher does, follows the activities it starts, then prints the screen
 * that ends up showing (its activity and texts) and saves a PNG of it under target/start/.
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private lateinit var server: FlapServer

    @Before
    fun startServer() {
        server = FlapServer.start(File("stubs/flap-data.json"))
        FlipboardManager.instance.sharedPreferences.edit().putString("server_baseurl", server.baseUrl).commit()
    }

    @After
    fun stopServer() = server.stop()

    /** A first launch: no user yet. */
    @Test
    fun firstLaunch() = launch("first-launch")

    /** A user of the stand-in server who signed in before (phone). */
    @Test
    fun signedIn() {
        signIn()
        launch("signed-in")
    }

    /** The same user on a tablet. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun signedInTablet() {
        signIn()
        launch("signed-in-tablet")
    }

    private fun signIn() {
        var done = false
        var error: String? = null
        SignInHelper.signInWithCredentials(server.seededUserEmail, server.seededUserPassword, null, false,
            object : SignInHelper.SignInResultListener {
                override fun onSuccess(signInMethod: SignInHelper.SignInMethod, isLogin: Boolean, credential: SignInHelper.UserCredential?) {
                    done = true
                }

                override fun onError(errorMessage: String?) {
                    error = errorMessage ?: "sign-in failed"
                    done = true
                }
            })
        settle { done }
        check(done && error == null) { "sign-in: ${error ?: "no answer"}" }
        FlipboardManager.instance.saveState()
    }

    private fun launch(name: String) {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity::class.java.name)
        var intent: Intent? = launcher
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            println("start: ${type.simpleName}")
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            if (!activity.isFinishing) screen = activity
            intent = shadowOf(activity).nextStartedActivity
        }
        val shown = checkNotNull(screen) { "no screen stayed open" }
        println("screen: ${shown.javaClass.name}")
        texts(shown.window.decorView).forEach { println("  text: $it") }
        val png = File("target/start/$name.png")
        save(shown.window.decorView, png)
        println("png: ${png.path}")
    }

    /** Runs the main looper until background work (network answers) has come back. */
    private fun settle(until: () -> Boolean = { false }) {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(50)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(view: View, file: File) {
        val width = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
        val height = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
