package flipboard

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import flipboard.service.FlipboardManager
import flipboard.util.SignInHelper
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubs.server.FlintServer

/**
 * The stand-in API server ([FlapServerRule]) with its seeded user signed in, as the start command
 * signs in, and the app's ads asked of the ad server stand-in.
 */
class SignedInRule : ExternalResource() {
    val flap = FlapServerRule()
    val flint: FlintServer get() = sharedFlint

    /**
     * The flap rule wraps this one. Its server and fresh install are ready before before() signs
     * in, and it tears down after.
     */
    override fun apply(base: Statement, description: Description): Statement = flap.apply(super.apply(base, description), description)

    override fun before() {
        // The address is written for every test, because the fresh install clears it, though the
        // ad server is made once per process.
        FlipboardManager.instance.sharedPreferences.edit().putString("adserver_baseurl", flint.baseUrl).commit()
        signIn(flap.server.seededUserEmail, flap.server.seededUserPassword, flap::settle)
    }

    fun settle(until: () -> Boolean) = flap.settle(until)

    /**
     * Has a mail app that takes shared text, runs [share] in [activity], picks the mail app on the
     * share sheet that shows, and gives the intent the mail app got.
     */
    fun shareToMail(activity: Activity, share: () -> Unit): Intent {
        // Registers an activity labelled Mail for text/plain sends, so the share sheet lists it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), ResolveInfo().apply {
            nonLocalizedLabel = "Mail"
            activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "com.example.mail.Compose"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.mail" } }
        })
        share()
        // Depth-first search of the view tree for the share sheet.
        fun picker(view: View): IntentPickerSheetView? = view as? IntentPickerSheetView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { picker(group.getChildAt(it)) } }
        settle { picker(activity.window.decorView) != null }
        // The sheet's child at index 1 is taken as its list of targets.
        val targets = (picker(activity.window.decorView) ?: throw AssertionError("no share sheet on the screen")).getChildAt(1) as ListView
        // Throws when no target is labelled Mail.
        val mail = (0 until targets.adapter.count).first { (targets.adapter.getItem(it) as IntentPickerSheetView.ActivityInfo).label == "Mail" }
        targets.performItemClick(null, mail, mail.toLong())
        // Peeking leaves the intent queued, so nextStartedActivity below still returns it.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** The ids of the sections the server has the seeded user follow. */
    fun followedOnServer(): List<String> =
        FlipboardManager.instance.flapClient.network.getToc().blockingFirst().sections!!.map { it.remoteid!! }

    companion object {
        /** The app makes its ad client once per process, with the ad server address set then. */
        private val sharedFlint by lazy { FlintServer.start() }

        /**
         * Signs [email] in with [password] at the server the app points at, running [settle] until the
         * answer is in, and saves the signed-in state.
         */
        fun signIn(email: String, password: String, settle: (until: () -> Boolean) -> Unit) {
            // "no answer" marks that no reply has come yet. null means success and any other text
            // is the error.
            var error: String? = "no answer"
            SignInHelper.signInWithCredentials(email, password, null, false,
                object : SignInHelper.SignInResultListener {
                    override fun onSuccess(signInMethod: SignInHelper.SignInMethod, isLogin: Boolean, credential: SignInHelper.UserCredential?) {
                        error = null
                    }

                    override fun onError(errorMessage: String?) {
                        error = errorMessage ?: "sign-in failed"
                    }
                })
            // Stops once either callback has run. On timeout the check below fails with "no
            // answer".
            settle { error != "no answer" }
            check(error == null) { "sign-in: $error" }
            FlipboardManager.instance.saveState()
        }

        /** The texts shown in [view] and the views inside it. */
        fun texts(view: View): List<String> = when {
            // A hidden view adds nothing, and neither does anything inside it.
            !view.isShown -> emptyList()
            // Blank texts are left out.
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
