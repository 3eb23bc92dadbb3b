package flipboard.util

import android.content.Intent
import flipboard.app.R
import flipboard.service.ConfigProvider
import core.toolbox.Observer
import flipboard.activities.FlipboardActivity
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.GlobalPrefs
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.gui.dialog.FlipDialog
import flipboard.gui.dialog.ConfirmDialog
import androidx.fragment.app.DialogFragment

object FirstLaunchManager2 {
    private var firstLaunchFlag = false
    private var setupInProgress = false

    var isFirstLaunchFlag: Boolean
        get() = firstLaunchFlag
        set(flag) {
            firstLaunchFlag = flag
        }

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
        // Offline users get an error dialog and nothing is written, not even the fresh_user flag.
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
        progressDialog.show(flipboardActivity, "building")
        // Set before the profile loads so the fresh-user check in setupFirstLaunch sees it.
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("fresh_user", true).apply()
        FlipboardManager.instance.populateUserProfile { setupFirstLaunch(flipboardActivity, ConfigProvider.getFirstLaunch(), FlipboardManager.instance.myAccountSections) }
    }

    private fun setupFirstLaunch(activity: FlipboardActivity, launch: ConfigFirstLaunch?,
                                 set: Set<FirstRunSection>) {
        setupInProgress = false

        val firstRunSections = ArrayList(set)

        // Topic picker defaults are used only for non-fresh users; otherwise the plain defaults,
        // or nothing when there is no config.
        val recommendedFeeds = if (!FlipboardManager.instance.isFreshUser
                && launch != null && launch.TopicPickerDefaultSections != null) {
            launch.TopicPickerDefaultSections
        } else if (launch != null) {
            launch.DefaultSections ?: emptyList()
        } else {
            emptyList()
        }

        // Recommended feeds the user already has go in from position 2 onward, clamped to the list
        // end; others are appended. With 1 account section, the first such feed lands at index 1.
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
        // Sections already on the user's boards were filtered out, so only new ones are created.
        val sectionsToCreate = filteredList.map { firstRunSection -> Section(firstRunSection, firstRunSection.title) }
        for (i in sectionsToCreate.indices) {
            // Only the last created section passes true for the fourth argument.
            val isLast = i == sectionsToCreate.size - 1
            FlipboardManager.instance.user.addSection(sectionsToCreate[i], true, isLast, "firstlaunch", null)
        }

        val sections = FlipboardManager.instance.user.sections
        refreshSections(activity, sections)
    }

    /**
     * Every section is marked changed before sequence numbers are renumbered, so the whole list is
     * resynced.
     */
    private fun refreshSections(activity: FlipboardActivity, list: List<Section>) {
        for (section in list) {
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
                    private var mError: Exception? = null
                    private var mFinished: Boolean = false
                    private var mDidPresent: Boolean = false

                    override fun update(observable: Section, msg: Section.Message, arg: Any) {
                        when (msg) {
                            Section.Message.EXCEPTION -> {
                                // Keeps the first exception only; later ones are ignored.
                                if (mError == null) {
                                    mError = arg as Exception
                                }
                            }
                            Section.Message.IN_PROGRESS -> {
                                val inProgress = arg as Boolean
                                if (inProgress) {
                                    // Only the end of loading matters; the observer detaches from
                                    // each section once its load finishes.
                                    return
                                } else {
                                    observable.removeObserver(this)
                                }
                                if (!mFinished) {
                                    // Success is decided by the first section that finishes; later
                                    // sections are not rechecked once mFinished is true.
                                    mFinished = observable.hasItems()
                                    if (!mDidPresent) {
                                        // Only the first outcome is presented: the home or one
                                        // error dialog, in place of the building overlay.
                                        mDidPresent = true
                                        FlipboardManager.instance.post { (activity.supportFragmentManager.findFragmentByTag("building") as? DialogFragment)?.dismissAllowingStateLoss() }
                                        if (mFinished) {
                                            FlipboardManager.instance.post {
                                                FlipboardManager.instance.onFirstLaunchFinished()
                                                val intent = TabletTocActivity.createIntent(activity, TabletTocActivity.OpenTarget.OPEN_TILES_PAGE)
                                                // Clearing the task drops the first-launch screens
                                                // so Back cannot return to them.
                                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                activity.finish()
                                                activity.startActivity(intent)
                                                // setupInProgress guards the sign-in completion from
                                                // running twice for repeated finish events.
                                                if (!isFirstLaunchFlag && !setupInProgress) {
                                                    setupInProgress = true
                                                    SignInHelper.trackActivation("firstlaunch")
                                                    FlipboardManager.instance.isFirstLaunch = false
                                                    FlipboardManager.instance.myAccountSections.clear()
                                                    GlobalPrefs.getGlobalSharedPrefs().edit().remove("key_playstore_flipit_redirect").apply()
                                                }
                                                isFirstLaunchFlag = false
                                            }
                                        } else {
                                            FlipboardManager.instance.post {
                                                val dialog = FlipDialog.ConfirmationDialogBuilder(activity)
                                                dialog.setTitle(R.string.first_launch_failed_title)
                                                dialog.setMessage(R.string.please_try_again_later)

                                                dialog.setPositiveButton(R.string.ok_button, null)
                                                dialog.setNegativeButton(R.string.help_button) { dialog1, i -> SupportHelper.openHelp(activity) }
                                                activity.showDialogSafely(dialog)
                                            }
                                        }
                                    }
                                }
                            }
                            Section.Message.END_UPDATE -> Unit
                        }
                    }
                })
    }
}
