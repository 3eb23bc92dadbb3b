package flipboard.app

import android.app.Application
import android.content.Context
import app.adsession.OmidManager
import app.experiments.RemoteFlags
import app.usage.UsageTracker
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import flipboard.service.FlipboardManager
import flipboard.util.CrashAttachmentProvider
import flipboard.util.ErrorReporter
import flipboard.util.HappyUserTracker
import flipboard.util.LauncherShortcutManager

/**
 * Brings up the app's core (the [FlipboardManager] and what it owns). Safe to call from any entry
 * point: only the first call does the work.
 */
object CoreInitializer {
    /** The app's one usage tracker, made with the core. */
    private var usageTracker: UsageTracker? = null

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        val manager = FlipboardManager.create(context.applicationContext)
        // usageTracker marks that the one-time setup has run; @Synchronized keeps two entry points
        // from both running it.
        if (usageTracker == null) {
            usageTracker = UsageTracker(manager.appContext, manager.networkManager.httpClient)
            // The handler that was set before is kept, so a crash still reaches it after this app
            // records it.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                try {
                    HappyUserTracker.markLastCrash()
                    UsageTracker.reportCrash(thread, error)
                } finally {
                    previous?.uncaughtException(thread, error)
                }
            }
            // appContext is taken to be the Application; the cast throws otherwise.
            startCrashReports(manager.appContext as Application)
            // Open Measurement of the ads' viewability, its errors reported as the app's own.
            OmidManager.initialize(manager.appContext as Application, manager.getAppVersion(), ErrorReporter::report)
            LauncherShortcutManager.updateLauncherAlias()
            RemoteFlags.fetchRemoteConfig()
        }
    }

    /**
     * Crash reports go to App Center, with the app's own details attached ([CrashAttachmentProvider]),
     * when the build names an App Center app (R.string.app_center_secret).
     */
    private fun startCrashReports(application: Application) {
        // The listener is set even when App Center is not started.
        Crashes.setListener(CrashAttachmentProvider())
        val secret = application.getString(R.string.app_center_secret)
        // With an empty secret App Center is never started, so no crash reports are sent.
        if (secret.isNotEmpty()) {
            AppCenter.start(application, secret, Crashes::class.java)
        }
    }
}
