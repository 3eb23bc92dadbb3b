package flipboard.gui.community

import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Community groups: only members post and like in them.
 */
object CommunityHelper {

    /**
     * Asks the reader to join the community group [section] before acting in it; joining follows the
     * group and makes the reader a member. [navFrom] is where the reader asked to act.
     */
    @JvmStatic
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialog = ConfirmDialog()
        dialog.setTitle(activity.getString(R.string.community_join_title, section.title ?: ""))
        dialog.setMessage(R.string.community_join_message)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setPositiveButton(R.string.community_join_button)
        dialog.setDialogListener(object : DialogDismissListener {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                section.meta.isMember = true
                FlipboardManager.instance.user.addSection(section, true, true, navFrom, null)
            }
        })
        dialog.show(activity, "community_join")
    }
}
