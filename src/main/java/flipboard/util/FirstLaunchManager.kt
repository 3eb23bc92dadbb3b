/*
 * Runs the first-run flow: it chooses which start-up dialog to show, limits how often the
 * incompatible-device warning appears, builds the new user's first section list and moves on to
 * the home screen once content has loaded. startFirstLaunch checks the network and shows a
 * "building" progress dialog, then waits for the user profile; setupFirstLaunch merges the
 * account's sections with configured default feeds and adds them to the user; refreshSections
 * loads a few of them and lets the first finished load decide between opening home and showing an
 * error. State lives in this singleton's private flags and in shared preferences, so throttles and
 * one-time messages survive restarts. The log helpers build first-launch usage events whose method
 * and nav_from fields depend on whether the existing-user variant is on screen.
 */
package flipboard.util

import android.content.Intent
import android.text.format.DateUtils
import androidx.fragment.app.DialogFragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import core.toolbox.Observer
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.app.firstlaunch.FirstLaunchState
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import flipboard.gui.dialog.FlipDialog
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.ConfigProvider
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInHelper.SignInMethod
import flipboard.util.SignInHelper.UserCredential

/**
 * A Kotlin object, so the flags below are process-wide and shared by every activity that calls in.
 */
object FirstLaunchManager {

    // set once a compatibility check is scheduled, cleared if the activity was no longer resumed
    private var showingWarning = false

    /**
     * Shows the invite or smartlink dialog if requested, otherwise schedules the compatibility check.
     */
    fun showFirstLaunchDialog(activity: FlipboardActivity) {
        val intent = activity.intent
        // The extra is removed from the intent once read, so a later call with the same intent
        // falls through to the other branches.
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
                    // The compatibility check starts only after this dialog is dismissed, with a
                    // 300 ms delay, so the two dialogs are never shown at once.
                    scheduleCompatCheck(activity, 300)
                }
            })
            confirmDialog.show(activity.supportFragmentManager, "account_required")
        } else if (FlipboardManager.instance.sharedPreferences.getBoolean("show_firstlaunch_smartlink_message", false)) {
            // remove the preference so it's only shown once
            val editor = FlipboardManager.instance.sharedPreferences.edit()
            // The flag is cleared before the dialog is shown, so the message appears at most once
            // even if this dialog is never dismissed.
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
            // With no dialog shown first, the check waits 1500 ms instead of 300 ms.
            scheduleCompatCheck(activity, 1500)
        }
    }

    /**
     * Checks device compatibility after a delay, scheduling at most one check.
     */
    private fun scheduleCompatCheck(activity: FlipboardActivity, delayMillis: Long) {
        // The flag is reset only in the not-resumed branch below, so once a check has run on a
        // resumed activity, later calls in this process return here without scheduling.
        if (showingWarning) {
            return
        }
        showingWarning = true
        FlipboardManager.instance.postDelayed(delayMillis) {
            // If the activity is no longer resumed when the delay ends, nothing is shown and the
            // flag is cleared, so a later call can schedule a new check.
            if (!activity.isResumed) {
                showingWarning = false
            } else {
                // Because of short-circuiting, the throttle (which records timestamps when it
                // passes) is consulted only on incompatible devices.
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
        // Two windows apply: one week per category and one day across all categories; a stored 0
        // means never warned. Example: if "compat" last showed 3 days ago, the week rule returns
        // false; if it showed 10 days ago but another warning showed 5 hours ago, the day rule
        // returns false.
        val current = System.currentTimeMillis()
        val lastCategorySeen = FlipboardManager.instance.sharedPreferences.getLong("warned_" + warnValue, 0L)
        if (lastCategorySeen > 0 && current < lastCategorySeen + DateUtils.WEEK_IN_MILLIS) {
            return false
        }
        val lastSeen = FlipboardManager.instance.sharedPreferences.getLong("warned_last", 0L)
        if (lastSeen > 0 && current < lastSeen + DateUtils.DAY_IN_MILLIS) {
            return false
        }
        // Timestamps are written only when the warning is allowed, so both windows count from the
        // last warning actually permitted.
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
        // The return value is inverted from the name: true means there is no connection and the
        // error dialog has been shown.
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
        // A missing config or a missing default list leaves the user's sections unchanged.
        val sections = config?.TopicPickerDefaultSections
        if (sections != null) {
            val currentUser = FlipboardManager.instance.user
            val numberOfSections = sections.size
            for (i in 0 until numberOfSections) {
                val firstRunSection = sections[i]
                // The final boolean is true only on the last iteration; with 3 sections it is true
                // only for i == 2.
                currentUser.addSection(Section(firstRunSection, firstRunSection.title), -2, true,
                        i == numberOfSections - 1, "firstlaunch", null)
            }
        }
    }

    fun getUserTypeData(): UsageEvent.MethodEventData {
        val user = FlipboardManager.instance.user
        // A logged-in user maps to anonymous_user or existing_user; anyone not logged in maps to
        // unknown.
        if (user.isLoggedIn) {
            return if (user.isAnonymous()) UsageEvent.MethodEventData.anonymous_user else UsageEvent.MethodEventData.existing_user
        }
        return UsageEvent.MethodEventData.unknown
    }

    fun logSignInTap(isExistingUserVariant: Boolean, navFrom: String, signInMethod: SignInMethod) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.firstlaunch)
        // In the existing-user variant, nav_from is always "continue" whatever navFrom was passed.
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
        // Unlike the tap and exit events, this one is submitted with the flag set to true.
        usageEvent.submit(true)
    }

    fun logExitPage(isExistingUserVariant: Boolean, url: String, navFrom: String, signInMethod: SignInMethod, signInPressed: Boolean,
                    credential: UserCredential?, resultCode: Int) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (isExistingUserVariant) "continue" else navFrom)
        // A nonzero resultCode picks existing_user if sign-in was pressed and new_user otherwise;
        // a zero resultCode falls back to the same rule used by the tap and enter events.
        val method: UsageEvent.MethodEventData = when {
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
        // Smart Lock details are added only for resultCode 1, and item_type separates a saved
        // credential from a sign-in hint.
        if (resultCode == 1 && credential != null && credential.usesSmartLock) {
            usageEvent.set(UsageEvent.CommonEventData.partner_id, "smartlock")
            usageEvent.set(UsageEvent.CommonEventData.item_type, if (credential.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        usageEvent.set(UsageEvent.CommonEventData.url, url)
        // The pending section is reported once, then cleared along with its source so a later exit
        // event does not repeat it.
        if (resultCode == 1 && signInPressed && FirstLaunchState.pendingSectionId != null) {
            usageEvent.set(UsageEvent.CommonEventData.section_id, FirstLaunchState.pendingSectionId)
            FirstLaunchState.pendingSectionId = null
            FirstLaunchState.pendingSectionSource = null
        }
        usageEvent.submit()
        // The Adjust SDK event is tracked only when resultCode is 1 and sign-in was not pressed.
        if (!signInPressed && resultCode == 1) {
            val adjustEvent = AdjustEvent("ADJUST_EVENT_TOKEN")
            Adjust.trackEvent(adjustEvent)
        }
    }

    fun createFirstLaunchEvent(action: UsageEvent.EventAction): UsageEvent {
        // Variant 2 forces method to new_user, and variant 3 sets nav_from to "home_carousel"; any
        // other variant uses the user type and "firstlaunch".
        val variant = LaunchVariant.current()
        val usageEvent = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        usageEvent.set(UsageEvent.CommonEventData.method, if (variant == 2) UsageEvent.MethodEventData.new_user else getUserTypeData())
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (variant == 3) "home_carousel" else "firstlaunch")
        return usageEvent
    }

    /**
     * Read and written only through isFirstLaunchFlag; refreshSections clears it after moving to
     * home.
     */
    private var firstLaunchFlag = false
    /**
     * Reset at the start of setupFirstLaunch and set inside refreshSections, so the activation
     * block there runs at most once per setup.
     */
    private var setupInProgress = false

    /**
     * Plain accessor over firstLaunchFlag with no extra logic.
     */
    var isFirstLaunchFlag: Boolean
        get() = firstLaunchFlag
        set(flag) {
            firstLaunchFlag = flag
        }

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
        // When offline, only the error dialog is shown; no progress dialog, profile load or
        // preference write happens.
        if (!FlipboardManager.instance.networkManager.isConnected) {
            ConfirmDialog().apply {
                setTitleRes(R.string.first_launch_failed_title)
                setMessage(flipboardActivity.getString(R.string.fl_account_login_failed_offline_message))
                setPositiveButton(R.string.ok_button)
                show(flipboardActivity, "error")
            }
            return
        }
        val progressDialog = flipboardActivity.createProgressIndicator()
        progressDialog.setMessage(R.string.building_your_flipboard)
        // The tag "building" is how refreshSections later finds and dismisses this dialog.
        progressDialog.show(flipboardActivity, "building")
        // The fresh_user preference is written before the profile is populated.
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("fresh_user", true).apply()
        // Setup runs in the populateUserProfile callback, using the first-launch config and the
        // account's sections gathered by the manager.
        FlipboardManager.instance.populateUserProfile { setupFirstLaunch(flipboardActivity, ConfigProvider.getFirstLaunch(), FlipboardManager.instance.myAccountSections) }
    }

    private fun setupFirstLaunch(activity: FlipboardActivity, launch: ConfigFirstLaunch?,
                                 set: Set<FirstRunSection>) {
        // Cleared here so the one-time activation work in refreshSections can run for this setup.
        setupInProgress = false

        // Copied into a mutable list so recommended feeds can be inserted and appended.
        val firstRunSections = ArrayList(set)

        // A user who is not fresh gets the topic-picker defaults when the config has them;
        // otherwise DefaultSections are used, or an empty list if those or the whole config are
        // missing.
        val recommendedFeeds = if (!FlipboardManager.instance.isFreshUser
                && launch != null && launch.TopicPickerDefaultSections != null) {
            launch.TopicPickerDefaultSections
        } else if (launch != null) {
            launch.DefaultSections ?: emptyList()
        } else {
            emptyList()
        }

        var i = 2
        for (firstRunSection in recommendedFeeds) {
            if (FlipboardManager.instance.isSectionPartOfUserBoards(firstRunSection.remoteid)) {
                val index = if (i <= firstRunSections.size) i else firstRunSections.size
                firstRunSections.add(index, firstRunSection)
                i++
            } else {
                firstRunSections.add(firstRunSection)
            }
        }
        // Filter out already-followed sections
        val filteredList = firstRunSections.filterNot { FlipboardManager.instance.isSectionPartOfUserBoards(it.remoteid) }
        val sectionsToCreate = filteredList.map { firstRunSection -> Section(firstRunSection, firstRunSection.title) }
        for (i in sectionsToCreate.indices) {
            // True only for the final section; if the filter removed everything, addSection is
            // never called.
            val isLast = i == sectionsToCreate.size - 1
            FlipboardManager.instance.user.addSection(sectionsToCreate[i], true, isLast, "firstlaunch", null)
        }

        // The refresh covers all of the user's sections, not just the ones added above.
        val sections = FlipboardManager.instance.user.sections
        refreshSections(activity, sections)
    }

    private fun refreshSections(activity: FlipboardActivity, list: List<Section>) {
        for (section in list) {
            // Every section is marked changed before the order is sent.
            section.setChanged(true)
        }
        FlipboardManager.instance.user.sendOrder()
        // Header section plus the first two sections
        val sectionsToSync = ArrayList<Section>(3).apply {
            add(FlipboardManager.instance.user.coverStories)
            addAll(list.take(2))
        }

        SectionLoader.load(sectionsToSync, true, -1, list, emptyMap(),
                object : Observer<Section, Section.Message, Any> {
                    // Only the first exception reported is kept; later ones are ignored.
                    private var mError: Exception? = null
                    private var mFinished: Boolean = false
                    private var mDidPresent: Boolean = false

                    override fun update(observable: Section, msg: Section.Message, arg: Any) {
                        when (msg) {
                            Section.Message.EXCEPTION -> {
                                if (mError == null) {
                                    mError = arg as Exception
                                }
                            }
                            Section.Message.IN_PROGRESS -> {
                                val inProgress = arg as Boolean
                                // A true progress update is ignored; on false the observer
                                // detaches from that section, so each section reports completion
                                // at most once.
                                if (inProgress) {
                                    return
                                } else {
                                    observable.removeObserver(this)
                                }
                                // The first section to finish decides the outcome. For example, if
                                // cover stories finish first with no items, the error dialog is
                                // shown even if the other sections load later, because mDidPresent
                                // is then already set.
                                if (!mFinished) {
                                    mFinished = observable.hasItems()
                                    if (!mDidPresent) {
                                        // Only the first outcome is presented: the home or one
                                        // error dialog, in place of the building overlay.
                                        mDidPresent = true
                                        // Dismissal is posted and allows state loss, so it does
                                        // not fail if the activity has already saved its state.
                                        FlipboardManager.instance.post { (activity.supportFragmentManager.findFragmentByTag("building") as? DialogFragment)?.dismissAllowingStateLoss() }
                                        if (mFinished) {
                                            FlipboardManager.instance.post {
                                                FlipboardManager.instance.onFirstLaunchFinished()
                                                val intent = TabletTocActivity.createIntent(activity, TabletTocActivity.OpenTarget.OPEN_TILES_PAGE)
                                                // NEW_TASK plus CLEAR_TASK clears the existing task,
                                                // so the home activity becomes the only activity in
                                                // it.
                                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                activity.finish()
                                                activity.startActivity(intent)
                                                // The activation work runs only when neither flag is
                                                // set, and setting setupInProgress stops it from
                                                // running again until the next setup resets it.
                                                if (!isFirstLaunchFlag && !setupInProgress) {
                                                    setupInProgress = true
                                                    SignInHelper.trackActivation("firstlaunch")
                                                    FlipboardManager.instance.isFirstLaunch = false
                                                    FlipboardManager.instance.myAccountSections.clear()
                                                    GlobalPrefs.getGlobalSharedPrefs().edit().remove("key_playstore_flipit_redirect").apply()
                                                }
                                                // Cleared whether or not the activation block ran.
                                                isFirstLaunchFlag = false
                                            }
                                        } else {
                                            FlipboardManager.instance.post {
                                                val dialog = FlipDialog.ConfirmationDialogBuilder(activity)
                                                dialog.setTitle(R.string.first_launch_failed_title)
                                                dialog.setMessage(R.string.please_try_again_later)

                                                dialog.setPositiveButton(R.string.ok_button, null)
                                                // The negative button opens support help and the
                                                // positive button only closes the dialog.
                                                dialog.setNegativeButton(R.string.help_button) { dialog1, i -> SupportHelper.openHelp(activity) }
                                                activity.showDialogSafely(dialog)
                                            }
                                        }
                                    }
                                }
                            }
                            // END_UPDATE messages need no handling here.
                            Section.Message.END_UPDATE -> Unit
                        }
                    }
                })
    }
}
