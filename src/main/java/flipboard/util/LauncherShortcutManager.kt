/*
 * Keeps a launcher entry for the app in step with remote config and the user's choice.
 * updateLauncherAlias first checks that the app may manage its icon and that the user wants it. It
 * then may broadcast a one-time home-screen shortcut, and finally sets an activity alias to
 * enabled or back to its manifest default. Both flags live in the global shared preferences, so
 * the shortcut is sent once until those preferences are cleared.
 */
package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.app.R
import app.toolkit.booleanPref
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.ServiceConfig

object LauncherShortcutManager {

    /**
     * Each access reads or writes the global preferences. hasInstalledShortcut is set after the
     * broadcast and stops later calls from sending it again.
     */
    private var hasInstalledShortcut by GlobalPrefs.getGlobalSharedPrefs().booleanPref()
    private var userWantsFlipboardIcon by GlobalPrefs.getGlobalSharedPrefs().booleanPref(defaultValue = true)

    private fun installShortcutIfNeeded(context: Context) {
        // If the other app package is installed, don't install the shortcut.
        if (isOtherFlipboardInstalled(context)) {
            return
        }

        val launchActivityClass = LaunchActivity::class.java

        // The shortcut is sent only when the flag is still unset and the remote config asks for
        // it.
        if (!hasInstalledShortcut && ServiceConfig.current.installFlipboardShortcutFromBriefing) {
            val shortcutIntent = Intent(context, launchActivityClass)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            shortcutIntent.putExtra("from_custom_shortcut", true)

            val addIntent = Intent()
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(R.string.flipboard_app_title))
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, R.drawable.fl_app_icon))
            // This is the legacy launcher broadcast. Whether a shortcut appears depends on the
            // launcher handling it, and the flag is set either way.
            addIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
            context.sendBroadcast(addIntent)

            hasInstalledShortcut = true
        }
    }

    @JvmStatic
    fun updateLauncherAlias() {
        try {
            if (!FlipboardManager.instance.canManageLauncherIcon()) {
                return
            }

            if (!userWantsFlipboardIcon) {
                // Never install a launcher icon if the user has said they don't want it.
                return
            }

            val context = FlipboardManager.instance.appContext

            if (!FlipboardManager.instance.isShortcutDisabled()) {
                installShortcutIfNeeded(context)
            }

            val enableAlias: Int

            // COMPONENT_ENABLED_STATE_DEFAULT returns the alias to what its manifest declares. The
            // alias is enabled explicitly only when the other package is absent, the shortcut is
            // not disabled, and the config turns the icon on.
            if (isOtherFlipboardInstalled(context)) {
                enableAlias = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            } else if (FlipboardManager.instance.isShortcutDisabled()) {
                enableAlias = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            } else {
                enableAlias = if (ServiceConfig.current.enableFlipboardIconInAppDrawerFromBriefing)
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            }

            val component = ComponentName(context.packageName,
                    "flipboard.activities.LaunchActivityAliasForBriefing")
            val packageManager = context.packageManager
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            packageManager.setComponentEnabledSetting(component, enableAlias, PackageManager.DONT_KILL_APP)
        } catch (e: Exception) {
            // Any exception in the sequence, including the package queries and the broadcast, is
            // reported here instead of propagating.
            ErrorReporter.report(e)
        }

    }

    fun isOtherFlipboardInstalled(context: Context): Boolean {
        // result starts as true, so if the query throws, the other package counts as installed. No
        // shortcut is sent and the alias goes to its default state.
        var result = true
        try {
            // Only an enabled application whose package name is exactly flipboard.app matches; a
            // disabled copy does not count.
            result = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                    .any { app -> app.enabled && app.packageName == "flipboard.app" }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

}
