package flipboard.util

import android.text.format.DateUtils
import androidx.fragment.app.DialogFragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.app.firstlaunch.FirstLaunchState
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInHelper.SignInMethod
import flipboard.util.SignInHelper.UserCredential

object FirstLaunchManager {

    // set once a compatibility check is scheduled, cleared if the activity was no longer resumed
    private var showingWarning = false

    /**
     * Shows the invite or smartlink dialog if requested, otherwise schedules the compatibility check.
     */
    fun showFirstLaunchDialog(activity: FlipboardActivity) {
        val intent = activity.intent
        // The extra is removed before showing so a recreated activity with the same intent does
        // not show the dialog again.
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // This is a signals that the invite dialog should be shown.
            intent.removeExtra("extra_show_invite_dialog")
            val confirmDialog = ConfirmDialog()
            confirmDialog.setTitleRes(R.string.first_launch_required_title)
            confirmDialog.setMessage(R.string.first_launch_required_message)
            confirmDialog.setPositiveButton(R.string.ok_button)
            confirmDialog.setCancelable(false)
            confirmDialog.setDialogListener(object : DialogDismissListener {
                override fun onDismiss(dialog: DialogFragment) {
                    // The compatibility check waits until the dialog is dismissed so the two
                    // dialogs never overlap.
                    scheduleCompatCheck(activity, 300)
                }
            })
            confirmDialog.show(activity.supportFragmentManager, "account_required")
        } else if (FlipboardManager.instance.sharedPreferences.getBoolean("show_firstlaunch_smartlink_message", false)) {
            // remove the preference so it's only shown once
            val editor = FlipboardManager.instance.sharedPreferences.edit()
            // Removed before showing so the message appears at most once even if the dialog is
            // never dismissed.
            editor.remove("show_firstlaunch_smartlink_message")
            editor.apply()

            val confirmDialog = ConfirmDialog()
            confirmDialog.setTitleRes(R.string.first_launch_get_started_button)
            confirmDialog.setMessage(R.string.first_launch_after_smartlink_message)
            confirmDialog.setPositiveButton(R.string.ok_button)
            confirmDialog.setCancelable(false)
            confirmDialog.setDialogListener(object : DialogDismissListener {
                override fun onDismiss(dialog: DialogFragment) {
                    scheduleCompatCheck(activity, 300)
                }
            })
            confirmDialog.show(activity.supportFragmentManager, "smartlink_message")
        } else {
            // No dialog precedes the check here, so a longer delay is used.
            scheduleCompatCheck(activity, 1500)
        }
    }

    /**
     * Checks device compatibility after a delay, scheduling at most one check.
     */
    private fun scheduleCompatCheck(activity: FlipboardActivity, delayMillis: Long) {
        // Only one pending check at a time; the flag is never cleared after a check that ran, so
        // later calls in this process do nothing.
        if (showingWarning) {
            return
        }
        showingWarning = true
        FlipboardManager.instance.postDelayed(delayMillis) {
            // If the activity left the foreground during the delay, the flag is reset so a later
            // call can schedule the check again.
            if (!activity.isResumed) {
                showingWarning = false
            } else {
                // The throttle is evaluated only for incompatible devices, so compatible devices
                // never record a warning timestamp.
                if (!FlipboardManager.instance.isCompatibleDevice && checkWarnThrottle("compat")) {
                    val confirmDialog = ConfirmDialog()
                    confirmDialog.setPositiveButton(R.string.ok_button)
                    confirmDialog.setMessage(R.string.incompatible_device)
                    confirmDialog.show(activity.supportFragmentManager, "incompatible")
                }
            }
        }
    }

    /**
     * Limit repeated warnings
     *
     * @return true if a warning of type `warnValue` may be shown now.
     */
    private fun checkWarnThrottle(warnValue: String): Boolean {
        val current = System.currentTimeMillis()
        val lastCategorySeen = FlipboardManager.instance.sharedPreferences.getLong("warned_" + warnValue, 0L)
        // A category warned within the last week is suppressed; a stored 0 means never warned, so
        // the first check always passes the per-category test.
        if (lastCategorySeen > 0 && current < lastCategorySeen + DateUtils.WEEK_IN_MILLIS) {
            return false
        }
        val lastSeen = FlipboardManager.instance.sharedPreferences.getLong("warned_last", 0L)
        // Across all categories at most one warning per day, e.g. a "compat" warning shown at noon
        // blocks any other warning until noon the next day.
        if (lastSeen > 0 && current < lastSeen + DateUtils.DAY_IN_MILLIS) {
            return false
        }
        // Both timestamps are written only when a warning is allowed, so suppressed checks never
        // extend the throttle window.
        val editor = FlipboardManager.instance.sharedPreferences.edit()
        editor.putLong("warned_last", current)
        editor.putLong("warned_" + warnValue, current)
        editor.apply()
        return true
    }

    /**
     * @return false if there is network connectivity, otherwise shows a dialog and return true
     */
    fun checkNetworkAvailable(activity: FlipboardActivity): Boolean {
        // Note the inverted result: true means the network is missing and a dialog was shown.
        if (!FlipboardManager.instance.networkManager.isConnected) {
            val dialog = ConfirmDialog()
            dialog.setTitleRes(R.string.network_not_available)
            dialog.setMessage(R.string.audio_error_message_check_internet_connection)
            dialog.setPositiveButton(R.string.ok_button)
            dialog.show(activity.supportFragmentManager, "no_network")
            return true
        }
        return false
    }

    fun showFirstRunSections() {
        // add the configured default sections to the current user
        val config = FirstLaunchState.configHolder.get()
        val sections = config?.TopicPickerDefaultSections
        if (sections != null) {
            val currentUser = FlipboardManager.instance.user
            val numberOfSections = sections.size
            for (i in 0 until numberOfSections) {
                val firstRunSection = sections[i]
                // Only the last section passes true for the fourth argument, so that step runs
                // once after the whole batch instead of per section.
                currentUser.addSection(Section(firstRunSection, firstRunSection.title), -2, true,
                        i == numberOfSections - 1, "firstlaunch", null)
            }
        }
    }

    fun getUserTypeData(): UsageEvent.MethodEventData {
        val user = FlipboardManager.instance.user
        // Users who are not logged in report unknown rather than new.
        if (user.isLoggedIn) {
            return if (user.isAnonymous()) UsageEvent.MethodEventData.anonymous_user else UsageEvent.MethodEventData.existing_user
        }
        return UsageEvent.MethodEventData.unknown
    }

    fun logSignInTap(isExistingUserVariant: Boolean, navFrom: String, signInMethod: SignInMethod) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.firstlaunch)
        // The existing-user screen always reports "continue" as its origin, ignoring navFrom.
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (isExistingUserVariant) "continue" else navFrom)
        // Log unknown action for tapped user type in existing user screen
        usageEvent.set(UsageEvent.CommonEventData.method, if (isExistingUserVariant) UsageEvent.MethodEventData.unknown else getUserTypeData())
        usageEvent.set(UsageEvent.CommonEventData.target_id, signInMethod)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        usageEvent.submit()
    }

    fun logEnterPage(isExistingUserVariant: Boolean, url: String, navFrom: String) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (isExistingUserVariant) "continue" else navFrom)
        // Log unknown action for tapped user type in existing user screen
        usageEvent.set(UsageEvent.CommonEventData.method, if (isExistingUserVariant) UsageEvent.MethodEventData.unknown else getUserTypeData())
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        usageEvent.set(UsageEvent.CommonEventData.url, url)
        // Unlike the other events this one is submitted with true.
        usageEvent.submit(true)
    }

    fun logExitPage(isExistingUserVariant: Boolean, url: String, navFrom: String, signInMethod: SignInMethod, signInPressed: Boolean,
                    credential: UserCredential?, resultCode: Int) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (isExistingUserVariant) "continue" else navFrom)
        val method: UsageEvent.MethodEventData = when {
            // A nonzero result means the flow finished, so the method reflects which path was
            // taken rather than the prior user state.
            resultCode != 0 -> {
                if (signInPressed) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
            }
            else -> {
                if (isExistingUserVariant) UsageEvent.MethodEventData.unknown else getUserTypeData()
            }
        }
        usageEvent.set(UsageEvent.CommonEventData.method, method)
        usageEvent.set(UsageEvent.CommonEventData.target_id, signInMethod)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        usageEvent.set(UsageEvent.CommonEventData.success, resultCode)
        // SmartLock details are logged only on a result of 1 with a credential that used
        // SmartLock.
        if (resultCode == 1 && credential != null && credential.usesSmartLock) {
            usageEvent.set(UsageEvent.CommonEventData.partner_id, "smartlock")
            usageEvent.set(UsageEvent.CommonEventData.item_type, if (credential.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        usageEvent.set(UsageEvent.CommonEventData.url, url)
        // The pending section is logged once and then cleared, so it is attached to only one
        // successful sign-in event.
        if (resultCode == 1 && signInPressed && FirstLaunchState.pendingSectionId != null) {
            usageEvent.set(UsageEvent.CommonEventData.section_id, FirstLaunchState.pendingSectionId)
            FirstLaunchState.pendingSectionId = null
            FirstLaunchState.pendingSectionSource = null
        }
        usageEvent.submit()
        // The Adjust event fires only when the result is 1 without sign-in pressed, which the
        // method field above records as new_user.
        if (!signInPressed && resultCode == 1) {
            val adjustEvent = AdjustEvent("ADJUST_EVENT_TOKEN")
            Adjust.trackEvent(adjustEvent)
        }
    }

    fun createFirstLaunchEvent(action: UsageEvent.EventAction): UsageEvent {
        val variant = LaunchVariant.current()
        val usageEvent = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        // Variant 2 always reports new_user regardless of the current user's state.
        usageEvent.set(UsageEvent.CommonEventData.method, if (variant == 2) UsageEvent.MethodEventData.new_user else getUserTypeData())
        // Variant 3 is reported as arriving from the home carousel; every other variant uses
        // firstlaunch.
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (variant == 3) "home_carousel" else "firstlaunch")
        return usageEvent
    }

}
