package flipboard.util

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import app.rx.ApiSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import flipboard.gui.ToastUtils
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserState
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/*
 * What the confirmation dialogs of SocialActions do when the user agrees.
 */

/** Reports a comment as inappropriate, then tells [listener]. */
class FlagCommentAction(private val comment: Commentary,
                        private val section: Section,
                        private val item: FeedItem,
                        private val view: View,
                        private val listener: SocialActions.FlagCommentListener) : DialogDismissListener {
    /**
     * The listener is told as soon as reportComment returns; no outcome of the report reaches it.
     */
    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        SocialActions.reportComment(comment, section, item, view)
        listener.onFlagged()
    }
}

/** Mutes the author behind a profile link: their items no longer show in the user's feeds. */
class MuteProfileAction(private val activity: FlipboardActivity, private val profileSectionLink: FeedSectionLink) : DialogDismissListener {
    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        // The link's title serves as the muted author's display name, and the same title fills the
        // toast.
        val author = UserState.MutedAuthor()
        author.authorID = profileSectionLink.userID
        author.authorUsername = profileSectionLink.username
        author.authorDisplayName = profileSectionLink.title
        author.serviceName = profileSectionLink.service
        FlipboardManager.instance.user.muteAuthors(listOf(author))
        activity.toast().showSuccess(activity.getString(R.string.mute_user_done_format, profileSectionLink.title))
    }
}

/** Runs the prepared block request once the user confirms it. */
class BlockConfirmAction<T>(private val activity: FlipboardActivity,
                            private val section: Section,
                            private val blockRequest: Observable<T>) : DialogDismissListener {
    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        // If the screen has stopped running by the time the user confirms, the request is never
        // subscribed to.
        if (activity.isRunning()) {
            blockRequest.subscribe(ApiSubscriber())
        }
    }
}

/**
 * Flags an item as inappropriate ([type] says why). Once the server took the flag, [onFlag] is
 * told; a failure is told to [onUndo] (the item shows again), with a toast when [showToastOnError].
 */
class FlagItemAction(private val showToastOnError: Boolean,
                     private val item: FeedItem,
                     private val section: Section,
                     private val type: String,
                     private val onFlag: View.OnClickListener?,
                     private val onUndo: View.OnClickListener?) : DialogDismissListener {
    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        // The context is read now, while the dialog is attached, because the error toast runs
        // later and requireContext throws on a detached fragment.
        val context = dialog.requireContext()
        // The request runs on the io scheduler, and its callbacks come back on the main thread
        // because they touch views. Both listeners are called with a null view.
        FlipboardManager.instance.flapClient.network
                .flagItem(item.getFlipboardSocialActivityId(), section.remoteId, item.getSourceURL(), type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { onFlag?.onClick(null) }
                .doOnError {
                    // The error path restores the item whether or not a toast is shown.
                    onUndo?.onClick(null)
                    if (showToastOnError) {
                        ToastUtils.showError(context, context.getString(R.string.flag_error_message))
                    }
                }
                .subscribe(ApiSubscriber())
    }
}

/** Reports a user as inappropriate and mutes them. */
class FlagUserAction(private val activity: FlipboardActivity,
                     private val userId: String,
                     private val section: Section,
                     private val username: String?) : DialogDismissListener {
    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        SocialActions.FlagHelper.flagUserFor(userId, section, activity, username)
    }
}

/**
 * Sends the user to log in to a read-later service (picked from a list when there are several);
 * once an account is there, the item is saved to it.
 */
class ReadLaterLoginAction(private val activity: FlipboardActivity,
                           private val section: Section,
                           private val item: FeedItem) : DialogDismissListener {
    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        // With no read-later services configured, confirming does nothing.
        val services = ConfigServiceRegistry.readLaterServices
        if (services.size == 1) {
            loginAndSave(services[0])
        } else if (services.size > 1) {
            val picker = ConfirmDialog()
            picker.setTitleRes(R.string.read_later_pick_service_title)
            // Names are listed in the order of services, so the picked index maps straight back to
            // services[which].
            picker.setItems(services.map { it.getName() }.toTypedArray())
            picker.setDialogListener(object : DialogDismissListener {
                override fun onItemSelected(dialog: DialogFragment, which: Int) {
                    loginAndSave(services[which])
                }
            })
            picker.show(activity, "read_later_services")
        }
    }

    private fun loginAndSave(service: ConfigService) {
        // The item is saved only after the login screen returns with an account for that service.
        startServiceLogin(activity, service) {
            SocialActions.shareItemToReadLater(section, item, activity)
        }
    }
}

/** Runs the share choice picked from the list. */
class ShareChoiceList(private val choices: List<DialogInterface.OnClickListener>) : DialogDismissListener {
    override fun onItemSelected(dialog: DialogFragment, which: Int) {
        // getOrNull drops an index outside choices. dialog.dialog may be null, and it is passed as
        // is.
        choices.getOrNull(which)?.onClick(dialog.dialog, which)
    }
}

/** Sends the user to log in to [service]; once logged in, the like is sent. */
class LikeLoginDialogAction(private val activity: FlipboardActivity,
                            private val service: ConfigService,
                            private val primaryItem: FeedItem,
                            private val doLike: Boolean,
                            private val navFrom: String,
                            private val contentItem: FeedItem,
                            private val section: Section) : DialogDismissListener {
    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        startServiceLogin(activity, service) {
            SocialActions.sendLikeChange(service, contentItem, doLike, activity, section, navFrom)
        }
    }
}

/** Sends the user to log in to [service]; once logged in, the ways to share there are offered. */
class ShareItemLoginAction(private val activity: FlipboardActivity,
                           private val service: ConfigService,
                           private val section: Section,
                           private val contentItem: FeedItem,
                           private val navFrom: String) : DialogDismissListener {
    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        startServiceLogin(activity, service) {
            SocialActions.showShareChoices(activity, section, contentItem, navFrom)
        }
    }
}

/** Opens the login of [service]; [onLoggedIn] runs when the user came back with an account there. */
private fun startServiceLogin(activity: FlipboardActivity, service: ConfigService, onLoggedIn: () -> Unit) {
    val intent = Intent(activity, ServiceLoginActivity::class.java)
    intent.putExtra("service", service.id)
    // false keeps the login screen from opening the service's section when it succeeds.
    intent.putExtra("viewSectionAfterSuccess", false)
    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
    activity.startActivityForResult(intent, REQUEST_CODE_SERVICE_LOGIN, FlipboardActivity.ActivityResultListener { _, resultCode, _ ->
        if (resultCode == Activity.RESULT_OK && FlipboardManager.instance.user.getAccount(service.id) != null) {
            onLoggedIn()
        }
    })
}

private const val REQUEST_CODE_SERVICE_LOGIN = 7292
