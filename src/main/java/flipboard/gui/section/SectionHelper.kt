package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.ToastUtils
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Actions of the section screens that reach beyond one page: leaving a magazine, bringing a
 * section up to date and showing what changed about it.
 */
object SectionHelper {

    /**
     * After the reader confirms, takes them off the contributors of the magazine [section]; the
     * magazine then leaves their lists and its screen closes.
     */
    @JvmStatic
    fun removeSelfAsContributor(activity: FlipboardActivity, section: Section) {
        val dialog = ConfirmDialog()
        dialog.setTitleRes(R.string.section_leave_magazine_title)
        // An untitled magazine shows an empty name in the message.
        dialog.setMessage(activity.getString(R.string.section_leave_magazine_message, section.title ?: ""))
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setPositiveButton(R.string.section_leave_magazine_confirm)
        dialog.setDialogListener(object : DialogDismissListener {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                val manager = FlipboardManager.instance
                // The request runs on an io thread and its result comes back on the main thread.
                manager.flapClient.network.removeContributor(section.remoteId, manager.user.uid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The lists change only after the server has accepted the removal.
                            manager.user.unfollowSection(section, false, "layout", null, null)
                            manager.user.sync()
                            // The request may outlive the screen, so only a SectionActivity that
                            // is still running is closed.
                            if (activity is SectionActivity && activity.isRunning()) {
                                activity.finish()
                            }
                        }, {
                            // No toast once the screen is gone.
                            if (activity.isRunning()) {
                                ToastUtils.showError(activity, activity.getString(R.string.section_leave_magazine_failed))
                            }
                        })
            }
        })
        dialog.show(activity, "remove_self_as_contributor")
    }

    /** Brings [section] up to date, unless its items are recent or its screen is going away. */
    @JvmStatic
    fun refreshSection(activity: FlipboardActivity, section: Section) {
        // A screen going away skips the refresh.
        if (activity.isRunning()) {
            SectionLoader.refreshSection(section, true)
        }
    }

    /**
     * Something about [section] changed ([change], e.g. it was followed or blocked): the pages
     * showing it are built again, so their menus offer what applies now.
     */
    @JvmStatic
    fun handleSectionChange(activity: FlipboardActivity, section: Section, change: String) {
        rebuildPages(activity.contentView, section)
    }

    /**
     * Walks the view tree depth first and does not look inside a FlipView's children. Sections
     * match by identity, so another instance with the same id is left as it is.
     */
    private fun rebuildPages(view: View, section: Section) {
        if (view is FlipView) {
            val adapter = view.adapter
            if (adapter is SectionAdapter && adapter.section === section) {
                adapter.notifyDataSetChanged()
            }
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                rebuildPages(view.getChildAt(i), section)
            }
        }
    }
}
