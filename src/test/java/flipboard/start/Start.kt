package flipboard.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import flipboard.activities.LaunchActivity
import flipboard.flip.FlipView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.app.R
import flipboard.gui.TopicTagView
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.AndroidUtil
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
import org.robolectric.shadows.ShadowLog
import stubs.server.FlapServer
import stubs.server.FlintServer
import java.io.File
import java.time.Duration

/**
 * The start command (see README): starts the stand-in API and ad servers, points the app at them, launches
 * LaunchActivity the way the launcher does, follows the activities it starts, then prints the screen
 * that ends up showing (its activity and texts) and saves a PNG of it under target/start/.
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private lateinit var server: FlapServer
    private lateinit var adServer: FlintServer

    @Before
    fun startServer() {
        server = FlapServer.start(File("stubs/flap-data.json"))
        adServer = FlintServer.start()
        // commit, not apply, so the base URLs are written before the first activity reads them.
        FlipboardManager.instance.sharedPreferences.edit().putString("server_baseurl", server.baseUrl)
            .putString("adserver_baseurl", adServer.baseUrl).commit()
    }

    @After
    fun stopServer() {
        server.stop()
        adServer.stop()
    }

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
        val toc = follow(launcher())
        // The tablet home opens on its cover page; flip to the grid of sections as a user would.
        val pager = checkNotNull(AndroidUtil.findViewOfType(toc.window.decorView, FlipView::class.java))
        pager.flipTo(pager.pageCount - 1, false)
        settle()
        show(toc, "signed-in-tablet")
    }

    /** A first launch that picks three topics and signs up as a new user through the screens. */
    @Test
    fun signUp() {
        val picker = follow(launcher())
        // The first three shown tags, in view-tree order.
        topicTags(picker.window.decorView).take(3).forEach { it.performClick() }
        picker.findViewById<View>(R.id.topic_picker_continue_button).performClick()
        show(submitLogin(picker, "new.reader@example.com", "new-pass-1"), "sign-up")
    }

    /** A first launch that logs in (Log in on the topic picker) as the data file's first user. */
    @Test
    fun logIn() = logIn(server.seededUserPassword, "log-in")

    /** The same with a wrong password: the login screen shows the error. */
    @Test
    fun wrongPassword() = logIn("not-the-password", "wrong-password")

    private fun logIn(password: String, name: String) {
        val picker = follow(launcher())
        picker.findViewById<View>(R.id.topic_picker_login_button).performClick()
        show(submitLogin(picker, server.seededUserEmail, password), name)
    }

    /** A first launch with an install referral stored the way ReferredHandler stores it: its link opens. */
    @Test
    fun referral() {
        val link = LengthenURLResponse().apply { result = "flipboard://showSection/topic%2Ftravel?title=Travel" }
        FlipboardManager.instance.sharedPreferences.edit().putString("key_playstore_flipit_redirect", link.toString()).commit()
        launch("referral")
    }

    private fun signIn() = SignedInRule.signIn(server.seededUserEmail, server.seededUserPassword, ::settle)

    private fun launch(name: String) = show(follow(launcher()), name)

    private fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity::class.java.name)

    /** Starts [start] and the activities it starts in turn; returns the last one that stayed open. */
    private fun follow(start: Intent): Activity {
        var intent: Intent? = start
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            println("start: ${type.simpleName}")
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            // An activity that finishes during setup, as a forwarding launcher does, is not kept,
            // but what it started is still followed.
            if (!activity.isFinishing) screen = activity
            // nextStartedActivity removes the intent it returns and gives null when none is left,
            // which ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
        return checkNotNull(screen) { "no screen stayed open" }
    }

    /** Fills in and submits the account login screen that [from] opened, then follows what [from] starts next. */
    private fun submitLogin(from: Activity, email: String, password: String): Activity {
        // Taken once here: it is both followed and, at the end, matched to the login's result.
        val request = shadowOf(from).nextStartedActivity
        val login = follow(request)
        login.findViewById<EditText>(R.id.account_login_email).setText(email)
        login.findViewById<EditText>(R.id.account_login_password).setText(password)
        login.findViewById<View>(R.id.account_login_submit).performClick()
        // Wait until the login either closes (success) or shows its error (wrong password).
        settle { login.isFinishing || login.findViewById<View>(R.id.account_login_error).isShown }
        if (!login.isFinishing) return login
        // Robolectric does not pass a finished activity's result back, so it is delivered to
        // [from] by hand.
        shadowOf(from).receiveResult(request, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        return follow(shadowOf(from).nextStartedActivity)
    }

    private fun show(shown: Activity, name: String) {
        println("screen: ${shown.javaClass.name}")
        texts(shown.window.decorView).forEach { println("  text: $it") }
        val png = File("target/start/$name.png")
        save(shown.window.decorView, png)
        println("png: ${png.path}")
        // Only warnings, errors and asserts (Log.WARN and above) are printed.
        ShadowLog.getLogs().filter { it.type >= android.util.Log.WARN }
            .forEach { println("log: ${it.tag}: ${it.msg}${it.throwable?.let { t -> " ($t)" } ?: ""}") }
    }

    /**
     * Runs the main looper until background work (network answers) has come back; the clock moves on
     * with it, as delayed messages (the image loader's) wait for it.
     */
    private fun settle(until: () -> Boolean = { false }) {
        // At most 60 rounds of 50 ms looper clock and 50 ms real time each, so about 3 s of both;
        // with the default condition all 60 run.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            // Real time lets background threads finish and post their results to the looper.
            Thread.sleep(50)
        }
    }

    private fun topicTags(view: View): List<TopicTagView> = when (view) {
        is TopicTagView -> listOfNotNull(view.takeIf { it.isShown })
        is ViewGroup -> (0 until view.childCount).flatMap { topicTags(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(view: View, file: File) {
        // A view never laid out has width 0, which createBitmap rejects, so the display size is
        // used instead.
        val width = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
        val height = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        // PNG is lossless; the quality 100 is ignored for it.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
