/*
 * Implements the social actions offered on feed items, comments, profiles and sections: flagging,
 * muting, blocking, voting, liking, sharing, flipping into magazines, read-later and invite
 * emails. Most entry points work in one of two ways. Some show a ConfirmDialog whose listener
 * object carries out the action on a positive click. Others build an Rx request on the flap client
 * that runs on the io scheduler, switches to the main thread for toasts and ends in an
 * ApiSubscriber. The shared state is the FlipboardManager singleton, its current user and its
 * shared preferences, where per-target share counts are kept. Several actions first check sign-in,
 * network or account state, then either prompt the user or repeat themselves after a successful
 * login.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Browser
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LoginContext
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.app.image.ImageRecycler
import flipboard.app.R
import flipboard.gui.FlipSheetView
import flipboard.gui.ServiceMessages
import flipboard.gui.ToastUtils
import flipboard.gui.board.ContributorUsage
import flipboard.gui.community.CommunityHelper
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import flipboard.gui.section.SectionNavigator
import flipboard.json.JsonUtils
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.service.Account
import flipboard.service.ActivityCallback
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.remote.ResultCallback
import flipboard.sharepackages.SharePackageHandler
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Joiner
import flipboard.toolbox.PrefReader
import app.rx.ApiSubscriber
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import java.util.Arrays

/**
 * Holds no per-call state; its only fields are a logger, the manager instance taken when the
 * object is first used, and the comparator that orders share targets.
 */
object SocialActions {
    private val logger = Logger.create("SocialHelper")
    private val flipboardManager = FlipboardManager.instance
    /**
     * Handed to every share sheet built in shareItem as its sort method.
     */
    private val sortComparator: Comparator<IntentPickerSheetView.ActivityInfo> = ShareComparator

    @JvmStatic
    fun isFlaggableComment(commentary: Commentary): Boolean {
        val isFlipboardComment = commentary.service?.equals("flipboard", true) == true
        // The uid comparison runs only for a non-null userid, so a comment without a userid never
        // counts as the user's own.
        val hasUserOwnedComment = commentary.userid?.let { it == FlipboardManager.instance.user.uid } == true
        return !FlipboardManager.instance.user.isAnonymous() && isFlipboardComment && commentary.id != null && !hasUserOwnedComment
    }

    /**
     * Passed through confirmFlag to FlagCommentAction together with the comment it concerns.
     */
    interface FlagCommentListener {
        fun onFlagged()
    }

    /**
     * Receives the result from showLoginAlert, and only after the login screen returns RESULT_OK.
     */
    interface LoginObserver {
        fun onLoginResult(success: Boolean, service: ConfigService)
    }

    /**
     * Only asks for confirmation. The flag request is left to FlagCommentAction, which gets the
     * comment, section, item, view and listener. The dialog is shown under the tag flag_comment.
     */
    fun confirmFlag(comment: Commentary,
                    section: Section,
                    item: FeedItem,
                    supportFragmentManager: FragmentManager,
                    onFlagCommentListener: FlagCommentListener,
                    view: View) {
        val confirmDialog = ConfirmDialog()
        with(confirmDialog) {
            setTitleRes(R.string.are_you_sure)
            setMessage(R.string.report_author_alert_message)
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.flag_inappropriate)
            setDialogListener(FlagCommentAction(comment, section, item, view, onFlagCommentListener))
            show(supportFragmentManager, "flag_comment")
        }
    }

    fun reportComment(comment: Commentary,
                      section: Section,
                      item: FeedItem,
                      view: View) {
        // The request is bound to the view, so its lifetime follows that view. Its result goes to
        // a plain ApiSubscriber, and nothing is shown to the user.
        flipboardManager.flapClient.flagComment(section, item, comment.id, "reportComment")
                .subscribeOn(Schedulers.io())
                .bindToView(view)
                .subscribe(ApiSubscriber())
        // Runs right after subscribing, without waiting for the response, so the author is muted
        // locally even if the flag request later fails.
        muteAuthor(comment)
    }

    /**
     * A fire-and-forget vote. The enum constant's name is sent as the vote value, the request is
     * tied to no view or activity, and no outcome is shown.
     */
    fun voteComment(comment: Commentary, vote: Commentary.CommentVote) {
        FlipboardManager.instance.flapClient
                .network
                .voteComment(comment.id, vote.name)
                .subscribeOn(Schedulers.io())
                .subscribe(ApiSubscriber())
    }

    /**
     * Copies the comment's author fields and service into a muted-author entry without checks, so
     * any of them may be null in the entry.
     */
    private fun muteAuthor(comment: Commentary) {
        val author = UserState.MutedAuthor()
        author.authorUsername = comment.authorUsername
        author.authorDisplayName = comment.authorDisplayName
        author.authorID = comment.userid
        author.serviceName = comment.service
        FlipboardManager.instance.user.muteAuthors(listOf(author))
    }

    /**
     * Starts the comments screen, then overrides the transition with 0, 0 so the switch has no
     * enter or exit animation. The override has to follow startActivity to apply to that launch.
     */
    @JvmStatic
    fun openComments(item: FeedItem,
                     section: Section,
                     activity: Activity,
                     socialCardNavFrom: String,
                     highlightFirstComment: Boolean,
    ) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, socialCardNavFrom, highlightFirstComment))
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Names the profile in the message by its link title. MuteProfileAction receives the activity
     * and the link to act on a positive click.
     */
    fun confirmMuteProfile(activity: FlipboardActivity,
                    profileSectionLink: FeedSectionLink) {
        val confirmDialog = ConfirmDialog()
        with(confirmDialog) {
            setTitleRes(R.string.show_less_mute_user)
            setMessage(Joiner.format(activity.resources.getString(R.string.confirm_mute_user_optional_msg_format), profileSectionLink.title))
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.hide_confirm_button)
            setDialogListener(MuteProfileAction(activity, profileSectionLink))
            show(activity, "mute_profile")
        }
    }

    /**
     * Builds the same request chain in both directions. Unblocking is sent at once, while blocking
     * waits for the user to confirm, and the unsubscribed chain is handed to BlockConfirmAction.
     * Both branches force profileUserId to be non-null, so a section without one throws before any
     * request is built. On the main thread, results go to BlockResultCallback and errors go to
     * BlockErrorCallback.
     */
    fun toggleBlock(section: Section,
                           activity: FlipboardActivity,
    ) {
        val blockObservable = if (section.isBlocked) {
            val network = FlipboardManager.instance.flapClient.network
            network.unblock(listOf(section.profileUserId!!), "flipboard")
        } else {
            val network = FlipboardManager.instance.flapClient.network
            network.block(listOf(section.profileUserId!!), "flipboard")
        }
        // Assembling this chain sends nothing. The request starts only when something subscribes:
        // below for an unblock, or inside the confirm action for a block.
        val blockRequest = blockObservable
                .subscribeOn(Schedulers.io())
                .bindToActivity(activity)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(BlockResultCallback(activity, section))
                .doOnError(BlockErrorCallback(activity))
        // isBlocked is read again with the same value that chose the direction above, so an
        // unblock skips the dialog.
        if (section.isBlocked) {
            blockRequest.subscribe(ApiSubscriber())
        } else {
            val confirmDialog = ConfirmDialog()
            with(confirmDialog) {
                setTitle(activity.getString(R.string.block_user_alert_title, section.profileDisplayName))
                setMessage(activity.resources.getString(R.string.block_user_alert_message))
                setNegativeButton(R.string.block_user_cancel_button)
                setPositiveButton(R.string.block_user_confirm_button)
                setDialogListener(BlockConfirmAction(activity, section, blockRequest))
                show(activity, "block")
            }
        }
    }

    /**
     * On OK, opens the service login screen for cService and tells it not to open the section
     * afterwards. Only a RESULT_OK return reaches the observer, which then learns whether an
     * account for that service now exists. Any other result code calls nothing.
     */
    @JvmStatic
    fun showLoginAlert(activity: FlipboardActivity, cService: ConfigService, loginObserver: LoginObserver) {
        val confirmDialog = ConfirmDialog()
        with(confirmDialog) {
            setTitleRes(R.string.login_alert_title)
            setMessage(Joiner.format(activity.getString(R.string.login_alert_generic_action_msg), cService.getName()))
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.ok_button)
            setDialogListener(object : DialogDismissListener {
                override fun onPositiveButtonClicked(dialog: DialogFragment) {
                    val intent = Intent(activity, ServiceLoginActivity::class.java)
                    intent.putExtra("service", cService.id)
                    intent.putExtra("viewSectionAfterSuccess", false)
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                    // Uses request code 0; the outcome is handled by the listener passed with the
                    // call.
                    activity.startActivityForResult(intent, 0, FlipboardActivity.ActivityResultListener { _, resultCode, _ ->
                        if (resultCode == Activity.RESULT_OK) {
                            val account = flipboardManager.user.getAccount(cService.id)
                            loginObserver.onLoginResult(account != null, cService)
                        }
                    })
                }
            })
            show(activity, "login")
        }
    }

    /**
     * Groups the confirm-then-flag flows for feed items and users.
     */
    object FlagHelper {
        /**
         * Only shows the confirmation. FlagItemAction receives the error-toast choice, the item,
         * section and type, and the optional flag and undo click listeners, either of which may be
         * null.
         */
        fun flagItem(activity: FlipboardActivity,
                     section: Section,
                     item: FeedItem,
                     type: String,
                     showToastOnError: Boolean,
                     onFlag: View.OnClickListener?,
                     onUndo: View.OnClickListener?,
        ) {
            val confirmDialog = ConfirmDialog()
            with(confirmDialog) {
                setTitleRes(R.string.flag_inappropriate_confirm_title)
                setMessage(R.string.flag_inappropriate_confirm_message)
                setNegativeButton(R.string.cancel_button)
                setPositiveButton(R.string.flag_inappropriate)
                setDialogListener(FlagItemAction(showToastOnError, item, section, type, onFlag, onUndo))
                show(activity.supportFragmentManager, "flag")
            }
        }

        /**
         * Shows the same warning text as comment flagging. FlagUserAction receives the user id,
         * section and optional username for the positive click.
         */
        fun confirmReportUser(activity: FlipboardActivity,
                      userId: String,
                      username: String?,
                      section: Section) {
            val confirmDialog = ConfirmDialog()
            with(confirmDialog) {
                setTitleRes(R.string.are_you_sure)
                setMessage(activity.resources.getString(R.string.report_author_alert_message))
                setNegativeButton(R.string.cancel_button)
                setPositiveButton(R.string.flag_inappropriate)
                setDialogListener(FlagUserAction(activity, userId, section, username))
                show(activity.supportFragmentManager, "report_user_confirmation_dialog")
            }
        }

        fun flagUserFor(
                authorID: String,
                section: Section,
                activity: FlipboardActivity,
                username: String?,
        ) {
            // Sends the flag request and, without waiting, mutes the author under the fixed
            // service name. For each result, the two doOnNext steps run in order on the main
            // thread: FlagUserSuccess first, then FlagUserNext with the activity. Errors go to
            // FlagUserError.
            FlipboardManager.instance.flapClient.network.flagUser(authorID, section.remoteId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(FlagUserSuccess)
                    .doOnNext(FlagUserNext(activity))
                    .doOnError(FlagUserError(activity))
                    .subscribe(ApiSubscriber())
            // The muted entry uses the username when it is given, and the section
            // title otherwise.
            val author = UserState.MutedAuthor()
            author.authorID = authorID
            author.authorUsername = username ?: section.title
            author.serviceName = "flipboard"
            FlipboardManager.instance.user.muteAuthors(listOf(author))
        }
    }

    /**
     * Saves straight away when a read-later service is already set. Otherwise it asks the user to
     * log in, and ReadLaterLoginAction receives the activity, section and item for the positive
     * click.
     */
    fun saveToReadLater(activity: FlipboardActivity,
                        item: FeedItem,
                        section: Section) {
        if (flipboardManager.user.readLaterService != null) {
            shareItemToReadLater(section, item, activity)
        } else {
            val dialog = ConfirmDialog()
            with(dialog) {
                setTitleRes(R.string.login_alert_title)
                setMessage(R.string.login_alert_read_later_msg_format)
                setNegativeButton(R.string.cancel_button)
                setPositiveButton(R.string.login_button)
                setDialogListener(ReadLaterLoginAction(activity, section, item))
                show(activity.supportFragmentManager, "read_later")
            }
        }
    }

    /**
     * Reports the dismissal through ItemHider with a usage callback, then removes the item from
     * the section locally without waiting for that report.
     */
    fun dismissItem(activity: FlipboardActivity,
                    item: FeedItem,
                    section: Section,
                    navMethod: UsageEvent.MethodEventData,
                    navFrom: String) {
        ItemHider.dismiss(section, item, HideItemCallback(section, navMethod, navFrom))
        section.removeItem(item)
        if (activity is SectionActivity) {
            // Only a SectionActivity gets a refresh, and it is posted through the manager rather
            // than run inline.
            flipboardManager.post(SectionActivityRefresh(activity))
        }
    }

    /**
     * Builds the share options from the item's config service; a service with a primary share
     * title gives exactly one option. With exactly one action, that action runs at once with a
     * null dialog and index 0, so no chooser appears. With no primary title, nothing happens.
     */
    fun showShareChoices(act: FlipboardActivity,
                         section: Section,
                         item: FeedItem,
                         navFrom: String) {
        val service = flipboardManager.getConfigService(item.getService())
        val list = ArrayList<CharSequence>()
        val confirmActions = ArrayList<DialogInterface.OnClickListener>()
        val shareAction = ShareChoiceClick(item, section, navFrom, service, act)
        val primaryTitle = service.primaryShareButtonTitle()
        if (primaryTitle != null) {
            list.add(primaryTitle)
            confirmActions.add(ShareChoiceItem(section, item, shareAction))
        }
        if (confirmActions.size == 1) {
            confirmActions[0].onClick(null, 0)
        } else if (list.size > 1) {
            val dialog = ConfirmDialog()
            with(dialog) {
                setItems(list.toTypedArray())
                setDialogListener(ShareChoiceList(confirmActions))
                show(act.supportFragmentManager, "choose")
            }
        }
    }

    /**
     * Short form for Java callers. It passes no separate background layout and color 0, which the
     * full form treats as the default light background.
     */
    @JvmStatic
    fun shareFromView(activity: FlipboardActivity,
                      v: View?,
                      section: Section?,
                      rootItem: FeedItem,
                      navFrom: String,
                      loginSubject: String?) {
        shareFromView(activity, v, section, rootItem, navFrom, loginSubject, null, 0)
    }

    /**
     * A signed-out user goes through login first, and on success the call repeats through the
     * six-argument form, so layout and defaultBgColor take their defaults on that pass. When the
     * activity supports a bottom sheet and the view has a parent View, the animated flip sheet is
     * used. Otherwise the share screen opens with the primary item's source URL, or nothing
     * happens if that URL is null.
     */
    @JvmStatic
    fun shareFromView(activity: FlipboardActivity,
                      v: View?,
                      section: Section?,
                      rootItem: FeedItem,
                      navFrom: String,
                      loginSubject: String?,
                      layout: View? = null,
                      defaultBgColor: Int = 0) {
        if (SignInHelper.needsSignIn()) {
            AccountLoginActivity.start(activity, navFrom, LoginContext(loginSubject)) { loginResult ->
                if (loginResult.isSuccessful) {
                    shareFromView(activity, v, section, rootItem, navFrom, loginSubject)
                }
            }
            return
        }
        // The safe cast sends a null view, a view without a parent, or a parent that is not a View
        // to the fallback path.
        val parentView = v?.parent as? View
        if (activity.supportsBottomSheet() && parentView != null) {
            // 0 means no color was given, so the theme's light background is read. Any other value
            // goes through PrefReader.resolveColor.
            val background = if (defaultBgColor == 0) PrefReader.getColor(activity, R.color.background_light) else PrefReader.resolveColor(activity, defaultBgColor)
            // v cannot be null here because parentView was read from it. Without a layout, the
            // item's parent view is the one whose background fades.
            animateShareTransition(activity, v!!, section, rootItem, navFrom, layout ?: parentView, background)
        } else {
            rootItem.getPrimaryItem().getSourceURL()?.let { openShareActivity(activity, it, section) }
        }
    }

    /**
     * Passes the URL to the share screen as EXTRA_TEXT and adds the section's remote id only when
     * a section is given. It marks the origin as detail whatever the caller's own origin is.
     */
    @JvmStatic
    fun openShareActivity(activity: FlipboardActivity, url: String, section: Section?) {
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        section?.let { intent.putExtra("extra_section_id", it.remoteId) }
        intent.putExtra("flipboard.extra.navigating.from", "detail")
        activity.startActivity(intent)
    }

    /**
     * Opens the flip sheet and moves the tapped item into the top third of the screen as the sheet
     * rises. The item's background is swapped for a solid color, and the surrounding views get
     * hardware layers. Two dismissal listeners are registered, receiving the old item background
     * and the layered views respectively. An item without a source URL only gets an error toast.
     */
    private fun animateShareTransition(act: FlipboardActivity,
                                       itemView: View,
                                       section: Section?,
                                       item: FeedItem,
                                       navFrom: String,
                                       backgroundView: View,
                                       backgroundColor: Int) {
        if (item.getSourceURL() != null) {
            UsageEvents.magazineFlipEvent(section?.feedType, navFrom).submit()
            // The flip sheet gets FlipDoneListener when it is built and FlipSheetListener right
            // after; both are bound to the activity.
            val flipView = FlipSheetView(act, section, item, null, navFrom, FlipDoneListener(act))
            flipView.setListener(FlipSheetListener(act))
            val background = itemView.background
            itemView.background = ColorDrawable(backgroundColor)
            act.bottomSheetLayout.addOnSheetDismissedListener(RestoreBackgroundListener(act, itemView, background))
            val margin = act.resources.getDimension(R.dimen.container_margin)
            // The available box is the top third of the content view, less one container margin on
            // each side. For example, a 720 x 1200 view with a 16 px margin gives availableWidth
            // 720 - 32 = 688 and availableHeight 400 - 32 = 368.
            val thirdOfHeight = (act.contentView.height / 3).toFloat()
            val margins = 2 * margin
            val availableHeight = thirdOfHeight - margins
            val availableWidth = act.contentView.width - margins
            // Shrink the item so that it fits into the space above the sheet
            val scale = if (itemView.width / availableWidth > itemView.height / availableHeight) {
                // This branch is taken when width overflows relatively more. With the 688 x 368
                // box, a 700 x 300 item gives ratios 1.017 and 0.815, so the scale is 688 / 700 ≈
                // 0.983. An item that already fits in the deciding dimension keeps scale 1.
                if (!(itemView.width < availableWidth)) availableWidth / itemView.width else 1.0f
            } else if (!(itemView.height < availableHeight)) {
                availableHeight / itemView.height
            } else {
                1.0f
            }
            // The location is measured relative to the content view, so the center and translation
            // below are in its coordinates.
            val location = AndroidUtil.getLocationIn(itemView, act.contentView, null)
            val centerX = location[0] + itemView.width / 2.0f
            val centerY = location[1] + itemView.height / 2.0f
            // The translation moves the item's center onto the center of the available box, which
            // sits one margin in from the top-left corner. For example, an item centered at (360,
            // 900) with the 688 x 368 box and 16 px margin moves by (344 + 16 - 360, 184 + 16 -
            // 900) = (0, -700).
            val translationX = availableWidth / 2.0f + margin - centerX
            val translationY = availableHeight / 2.0f + margin - centerY
            val views: List<View>
            // When the item is the content view itself, there are no other views to layer.
            // Otherwise the views not containing the item are collected, and
            // AndroidUtil.setClipChildren is called with false between the item and the content
            // view.
            if (act.contentView != itemView) {
                views = AndroidUtil.viewsNotContaining(itemView, act.contentView)
                AndroidUtil.setClipChildren(itemView, act.contentView, false)
            } else {
                views = ArrayList()
            }
            // These views keep hardware layers while the sheet is open; RestoreLayersListener
            // receives the same list on dismissal.
            for (view in views) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            // The flip sheet peeks with translation 0, whereas shareItem peeks at half the layout
            // height.
            act.bottomSheetLayout.setPeekSheetTranslation(0.0f)
            act.bottomSheetLayout.addOnSheetDismissedListener(RestoreLayersListener(act, itemView, views))
            // A background that is missing or is not a ColorDrawable starts the fade from 0, which
            // is fully transparent.
            val originalBackground = backgroundView.background as? ColorDrawable
            val startColor = originalBackground?.color ?: 0
            // The first dominant color of the item's image is blended with translucent black. With
            // no image or no colors, the fade ends at plain black.
            val dominantColor = item.getAvailableImage()?.dominantColors?.getOrNull(0)
            val endColor = if (dominantColor != null) {
                AndroidUtil.blendColors(PrefReader.getColor(act, R.color.translucent_black_30), dominantColor)
            } else {
                PrefReader.getColor(act, R.color.black)
            }
            // A fresh drawable is installed so its color can change during the transition without
            // altering the view's original drawable.
            val backgroundDrawable = ColorDrawable(startColor)
            backgroundView.background = backgroundDrawable
            val evaluator = ArgbEvaluator()
            // The transformer receives the translation, scale, layered views, the new drawable,
            // the evaluator and both colors.
            act.bottomSheetLayout.showWithSheetView(flipView.rootView(), ShareSheetTransformer(itemView, translationX, translationY, scale, views, backgroundDrawable, evaluator, startColor, endColor))
        } else {
            act.toast().showError(act.getString(R.string.flip_error_generic))
        }
    }

    /**
     * Wraps the section in a synthetic FeedItem of type section so it can go through shareItem. A
     * section with an nglFeedConfig is typed bundle and uses its header description; any other
     * section uses its feed type and its meta description.
     */
    fun shareSection(activity: FlipboardActivity,
                     section: Section,
                     navFrom: String,
                     titleRes: Int = R.string.share_button) {
        val title = section.title
        val item = FeedItem()
        item.setType("section")
        item.setFeedType(if (section.nglFeedConfig != null) "bundle" else section.feedType)
        item.setTitle(title)
        item.setDescription(section.nglFeedConfig?.getHeaderDescription() ?: section.meta.getDescription())
        val sourceURL = section.tocSection.getSourceURL()
        // A known source URL is shared at once. Otherwise a share URL is fetched for the section,
        // and SectionShareCallback gets the item, activity and title to continue the share.
        if (sourceURL != null) {
            item.setSourceURL(sourceURL)
            shareItem(activity, item, section, navFrom, titleRes)
        } else {
            FlipboardManager.instance.flapClient
                    .getSectionShareUrl(activity, section.remoteId, title, section.imageUrl, false, null)
                    .doOnNext(SectionShareCallback(item, activity, section, navFrom, titleRes))
                    .bindToActivity(activity)
                    .subscribe(ApiSubscriber())
        }
    }

    /**
     * Composes a post with the caption and URL into the magazine's target, showing an
     * indeterminate sending indicator while the request runs. The response is mapped through
     * FlipIntoMagazineResult before the handlers below. Each result shows a success toast with the
     * magazine title and records a flip. Completion sets RESULT_OK and finishes the activity, so
     * the screen closes only after the request ends.
     */
    @JvmStatic
    fun flipIntoMagazine(activity: FlipboardActivity,
                         magazine: Magazine,
                         url: String,
                         caption: String) {
        val composeObservable = FlipboardManager.instance.flapClient.network
                .compose(caption, magazine.service, url, magazine.remoteid, listOf(magazine.magazineTarget), null)
        val boundObservable = PrefReader.subscribeOnIo(composeObservable)
                .map(FlipIntoMagazineResult)
                .bindToActivity(activity)
        val mainObservable = PrefReader.observeOnMain(boundObservable)
        val progress = activity.createProgressIndicator()
        progress.setMessage(R.string.sending)
        progress.setIndeterminate(true)
        mainObservable
                .compose(progress.toTransformer())
                .doOnNext {
                    activity.toast().showSuccess(Joiner.format(activity.getString(R.string.flipped_into_format), magazine.title))
                    FlipboardManager.instance.user.onItemFlipped(true)
                }
                .doOnComplete {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                .doOnError {
                    // The network state is read when the error arrives, choosing the offline
                    // message when disconnected and the generic flip error otherwise.
                    val message = activity.getString(if (!FlipboardManager.instance.networkManager.isConnected) R.string.flip_error_offline else R.string.flip_error_generic)
                    activity.toast().showError(message)
                }
                .subscribe(ApiSubscriber())
    }

    /**
     * Takes a screenshot of the activity, saves it through saveShareImage and returns a content
     * URI, or null when no screenshot or file could be made. The original capture is released to
     * ImageRecycler after saving.
     */
    fun captureShareImage(callingActivity: FlipboardActivity): Uri? {
        val toShare = callingActivity.takeScreenshot()
        var sourceImagePath: Uri? = null
        if (toShare != null) {
            // A capture wider than 600 px is scaled by 600 / width on both axes, keeping its
            // aspect ratio. For example, 1080 x 1920 gets a scale of 0.556 and becomes about 600 x
            // 1067.
            val screenshot: Bitmap? = if (toShare.width > 600) {
                val matrix = Matrix()
                matrix.setScale(600.0f / toShare.width, 600.0f / toShare.width)
                toShare.createBitmap(matrix)
            } else {
                toShare.createBitmap(null)
            }
            sourceImagePath = saveShareImage(callingActivity, screenshot)
            ImageRecycler.release(toShare)
        }
        return sourceImagePath
    }

    // save image to disk.
    private fun saveShareImage(activity: FlipboardActivity, bitmap: Bitmap?): Uri? {
        // A null bitmap, as from a failed capture, returns null before any cache file is made.
        if (bitmap == null) {
            return null
        }
        var shareImage: Uri? = null
        // The file goes in the share_images cache folder, named by the current time in
        // milliseconds plus .jpg. If no file can be created, the method returns null.
        val sdcardFile = AndroidUtil.createCacheFile(activity, "share_images", System.currentTimeMillis().toString() + ".jpg")
        if (sdcardFile != null) {
            // A second width guard with integer height math: 800 x 1000 becomes 600 x 750. The
            // scaled copy is recycled once it has been written.
            if (bitmap.width > 600) {
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 600, bitmap.height * 600 / bitmap.width, true)
                MiscUtil.saveBitmap(scaledBitmap, sdcardFile)
                scaledBitmap.recycle()
            } else {
                MiscUtil.saveBitmap(bitmap, sdcardFile)
            }
            // The file is exposed through the FileProvider authority taken from resources, so
            // receiving apps get a content URI rather than a file path.
            shareImage = FileProvider.getUriForFile(activity, activity.resources.getString(R.string.share_file_provider_authorities), sdcardFile)
        }
        return shareImage
    }

    /**
     * Builds an HTML invite email and records the tap, then opens an email chooser. The body
     * format takes six arguments: the display name, the title, the invite link twice and the
     * magazine link twice. A footer follows the body.
     */
    @JvmStatic
    fun inviteContributor(callingActivity: FlipboardActivity,
                          authorDisplayName: String,
                          title: String,
                          inviteLink: String,
                          magazineLink: String,
                          inviteImageUri: Uri?,
                          remoteId: String,
                          target: String?,
                          navFrom: String,
    ) {
        val subject = Joiner.format(callingActivity.getString(R.string.email_invite_to_contrubute_subject_format), authorDisplayName, title)
        val footer = Joiner.format(callingActivity.getString(R.string.email_body_footer_format), "https://links.example/now")
        // The body and footer are joined with HTML line breaks because sendEmailIntent converts
        // the body from HTML.
        val body = Joiner.format("%s<BR/><BR/><BR/>%s", Joiner.format(callingActivity.getString(R.string.email_invite_to_contrubute_body_format),
                authorDisplayName,
                title,
                inviteLink,
                inviteLink,
                magazineLink,
                magazineLink), footer)
        ContributorUsage.track(UsageEvent.EventAction.tap_invite_contributor, remoteId, target, inviteLink, navFrom)
        // This broadcast PendingIntent to InviteContributorReceiver becomes the chooser's
        // IntentSender, so the receiver hears which target was picked. FLAG_IMMUTABLE is needed on
        // recent Android versions. FLAG_UPDATE_CURRENT replaces the extras of an existing pending
        // intent with request code 0.
        val pendingIntent = PendingIntent.getBroadcast(callingActivity,
                0,
                InviteContributorReceiver.createIntent(callingActivity, remoteId, target, inviteLink, navFrom),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        sendEmailIntent(callingActivity,
                subject,
                body,
                inviteImageUri,
                pendingIntent.intentSender)
    }

    /**
     * Sends ACTION_SEND with type message/rfc822, which steers the chooser toward email apps.
     * Subject, image and body are added only when non-null, and the body is converted from HTML.
     */
    @JvmStatic
    fun sendEmailIntent(context: Context, subject: String?, body: String?, imageUri: Uri?, sender: IntentSender? = null) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        // CLEAR_WHEN_TASK_RESET removes the launched screen from this app's task when that task is
        // reset.
        sharingIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        sharingIntent.type = "message/rfc822"
        if (subject != null) {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (imageUri != null) {
            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
        }
        if (body != null) {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, AndroidUtil.fromHtml(body))
        }
        // The chooser that takes an IntentSender exists from API 22. On older versions the plain
        // chooser is used and any sender is ignored.
        if (Build.VERSION.SDK_INT >= 22) {
            context.startActivity(Intent.createChooser(sharingIntent, context.resources.getString(R.string.invite_others), sender))
        } else {
            context.startActivity(Intent.createChooser(sharingIntent, context.resources.getString(R.string.invite_others)))
        }
    }

    /**
     * Does nothing unless the activity exists and is running; a null item is reported as an error
     * instead. It logs a tap_share event, then shows a bottom-sheet picker of ACTION_SEND
     * text/plain targets sorted by sortComparator. When the user picks a target, usage is counted
     * and the item is shared through SharePackageHandler behind a non-cancellable progress
     * indicator. The optional ad-overlay listener is then told, the ad share metric is logged, and
     * the sheet is dismissed.
     */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity?,
                  item: FeedItem?,
                  section: Section?,
                  navFrom: String,
                  titleRes: Int = R.string.share_button,
                  animate: Boolean = true,
                  adOverlayMenu: IntentPickerSheetView.OnIntentPickedListener? = null) {
        if (activity != null && activity.isRunning()) {
            if (item != null) {
                // Section items are logged under the section category, and everything else under
                // item.
                val event = UsageEvents.itemEvent(if (item.isSection()) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.tap_share, section, item, null)
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.submit()
                val blockedComponents = ArrayList(Arrays.asList(
                        "flipboard.app",
                        "flipboard.internal",
                        "flipboard.app.debug",
                        "flipboard.cn",
                        "flipboard.cn.internal",
                        "flipboard.cn.internal.debug",
                        "com.android.bluetooth",
                        "com.android.nfc"
                ))
                val preseedTargets = ArrayList<IntentPickerSheetView.ActivityInfo>()
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                val sheetBuilder = IntentPickerSheetView(activity, shareIntent, titleRes,
                        IntentPickerSheetView.OnIntentPickedListener { activityInfo ->
                            recordUsage(activityInfo)
                            // The URL is read when the user picks a target, not when the sheet
                            // opens.
                            var sourceURL = item.getSourceURL()
                            if (!TextUtils.isEmpty(sourceURL)) {
                                if (item.isSection() && sourceURL != null && sourceURL.contains("news.example")) {
                                    // Tag shared section links so their origin can be told apart
                                    val taggedUrl = HttpUrl.parse(sourceURL)?.newBuilder()?.apply { addQueryParameter("from", "share") }?.toString()
                                    // If HttpUrl cannot parse the URL, the original is kept. In
                                    // either case the item's source URL is set before sharing.
                                    if (taggedUrl != null) {
                                        sourceURL = taggedUrl
                                    }
                                    item.setSourceURL(sourceURL)
                                }
                                // The picked target's concrete intent is derived from the same
                                // base intent the sheet was built with.
                                val intent = activityInfo.getConcreteIntent(shareIntent)
                                val shareObservable = SharePackageHandler.share(activity, section, item, intent, navFrom)
                                val progress = activity.createProgressIndicator()
                                progress.setIndeterminate(true)
                                progress.setCancelable(false)
                                // Only errors are handled here, with a share error toast; the
                                // progress indicator stays up until the observable ends.
                                shareObservable.compose(progress.toTransformer()).subscribe(object : ApiSubscriber<Any>() {
                                    override fun onError(e: Throwable) {
                                        ToastUtils.showError(activity, activity.getString(R.string.share_error_title))
                                    }
                                })
                            } else {
                                // An empty or null source URL cannot be shared, so the user sees
                                // an error and the origin and the item's JSON are reported. The ad
                                // listener, metric and sheet dismissal below still run in this
                                // case.
                                ToastUtils.showError(activity, activity.getString(R.string.share_error_title))
                                ErrorReporter.report(IllegalArgumentException("Source URL is null when trying to share"),
                                        "Opened from " + navFrom + "\n\n" + JsonUtils.toJson(item))
                            }
                            adOverlayMenu?.onIntentPicked(activityInfo)
                            val flintAd = item.getFlintAd()
                            val metricValues = item.getMetricValues()
                            // The metric is logged right after the share starts, without waiting
                            // for its outcome. It needs a flint ad and a share metric value on the
                            // item.
                            if (flintAd != null && metricValues != null && metricValues.getShare() != null) {
                                AdManager2.logAdMetric(metricValues.getShare(), flintAd, true, false)
                            }
                            activity.bottomSheetLayout.dismissSheet()
                        })
                // Filtering is by package name only, so every activity in a blocked package is
                // hidden.
                sheetBuilder.setFilter(IntentPickerSheetView.Filter { info ->
                    !blockedComponents.contains(info.componentName.packageName)
                })
                sheetBuilder.setMixins(preseedTargets)
                sheetBuilder.setSortMethod(sortComparator)
                // Tablets get a sheet only as wide as its content; phones get a full-width sheet.
                sheetBuilder.setLayoutParams(FrameLayout.LayoutParams(if (FlipboardManager.instance.isTablet) FrameLayout.LayoutParams.WRAP_CONTENT else FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                // The sheet first peeks at half the layout's height.
                activity.bottomSheetLayout.setPeekSheetTranslation((activity.bottomSheetLayout.height / 2).toFloat())
                activity.bottomSheetLayout.showWithSheetView(sheetBuilder)
                // The current content background is saved so the listener below can put it back,
                // which happens only when animate is true.
                val background = activity.contentView.background
                if (animate) {
                    activity.contentView.background = ColorDrawable(PrefReader.getColor(activity, R.color.background_light))
                }
                // The listener removes itself at the first HIDDEN state, so it handles exactly one
                // dismissal and listeners do not pile up across shares.
                activity.bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                        if (state == BottomSheetLayout.State.HIDDEN) {
                            if (animate) {
                                activity.contentView.background = background
                            }
                            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
                        }
                    }
                })
            } else {
                ErrorReporter.report(IllegalArgumentException("Item is null when trying to share using intent"))
            }
        }
    }

    // Usage keys are kept per target component or per compose account
    fun usageKeyFor(activityInfo: IntentPickerSheetView.ActivityInfo): String {
        // Targets with an Account tag are keyed as times_used_compose_ plus the account's service
        // name; all others use the target activity's class name, so two activities of one app are
        // counted separately.
        val tag = activityInfo.tag
        return "times_used_" + if (tag is Account) "compose_" + tag.serviceName else activityInfo.componentName.className
    }

    /**
     * Increments this target's counter, starting from 0 for an unseen key; apply() writes the new
     * value in the background.
     */
    private fun recordUsage(activityInfo: IntentPickerSheetView.ActivityInfo) {
        val usageKey = usageKeyFor(activityInfo)
        FlipboardManager.instance.sharedPreferences.edit().putInt(usageKey, FlipboardManager.instance.sharedPreferences.getInt(usageKey, 0) + 1).apply()
    }

    /** Takes [item] out of [section], a magazine of the user; what the server refuses shows as an error. */
    fun removeItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // An item without a removal id is skipped with nothing shown. On success, the item is also
        // dropped from the local section before the success toast.
        val removalId = RemovalUtil.getRemovalId(section, item) ?: return
        FlipboardManager.instance.flapClient.network.removeItem(section.remoteId, removalId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { result ->
                    if (result.success) {
                        section.removeItem(item)
                        activity.toast().showSuccess(activity.getString(R.string.item_removed_from_magazine))
                    } else {
                        activity.toast().showError(result.errormessage ?: activity.getString(R.string.please_try_again_later))
                    }
                }
                .doOnError { activity.toast().showError(activity.getString(R.string.please_try_again_later)) }
                .subscribe(ApiSubscriber())
    }

    /** Makes [item] the cover of [section], a magazine of the user. */
    fun promoteToCover(activity: FlipboardActivity, item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // An item without an id is skipped silently. The usage event is submitted only after the
        // server reports success.
        val itemId = item.getId() ?: return
        FlipboardManager.instance.flapClient.network.promoteToCover(section.remoteId, itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { result ->
                    if (result.success) {
                        UsageEvents.itemEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.tap_action, section, item, null)
                                .set(UsageEvent.CommonEventData.method, method)
                                .set(UsageEvent.CommonEventData.type, "promote_to_cover")
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit()
                        activity.toast().showSuccess(activity.getString(R.string.promoted_to_cover))
                    } else {
                        activity.toast().showError(result.errormessage ?: activity.getString(R.string.please_try_again_later))
                    }
                }
                .doOnError { activity.toast().showError(activity.getString(R.string.please_try_again_later)) }
                .subscribe(ApiSubscriber())
    }

    /**
     * Unlike dismissItem, this does not remove the item locally itself. RemoveHiddenItemCallback
     * receives the section, item and activity for the follow-up.
     */
    fun hideItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        ItemHider.hide(section, item, RemoveHiddenItemCallback(section, item, activity))
    }

    /**
     * Nothing opens unless the item has a source URL. The first entry of getUrls is preferred,
     * falling back to the source URL. A user with an account holding user info for the item's
     * content service gets MiscUtil.openUrl with the section id. Everyone else gets a browser
     * intent.
     */
    fun openSourceUrl(activity: FlipboardActivity, item: FeedItem?) {
        if (item?.getSourceURL() != null) {
            var urlToOpen = item.getUrls()?.firstOrNull()
            if (urlToOpen == null) {
                urlToOpen = item.getSourceURL()
            }
            if (item.getContentService() != null) {
                val account = flipboardManager.user.getAccount(item.getContentService())
                if (account != null && account.userInfo != null) {
                    MiscUtil.openUrl(activity, urlToOpen, item.getSectionID())
                    return
                }
            }
            // EXTRA_APPLICATION_ID names the caller so the browser can group its tabs, and
            // EXTRA_CREATE_NEW_TAB asks for a new tab.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen)).apply {
                putExtra(Browser.EXTRA_APPLICATION_ID, "flipboard")
                putExtra(Browser.EXTRA_CREATE_NEW_TAB, true)
            }
            activity.startActivity(browserIntent)
        }
    }

    /**
     * Toggles the primary item's like. Offline, it keeps the current state and shows a network
     * error. Unliking on a service that cannot unlike shows an explanation and keeps the item
     * liked. Without an account for the service, an unlike just clears the local flag, while a
     * like asks for login and hands the pending like to LikeLoginDialogAction. With an account,
     * sendLikeChange does the work.
     */
    @JvmStatic
    fun likeContentItem(contentItem: FeedItem,
                        activity: FlipboardActivity,
                        section: Section,
                        navFrom: String) {
        val primaryItem = contentItem.getPrimaryItem()
        // doLike is the opposite of the current state, so one call likes an unliked item or
        // unlikes a liked one.
        val doLike = !primaryItem.isLiked()
        val service = flipboardManager.getConfigService(primaryItem.socialServiceName())
        if (!FlipboardManager.instance.networkManager.isConnected) {
            primaryItem.setLiked(!doLike)
            ToastUtils.showError(activity, activity.resources.getString(R.string.network_not_available))
            return
        }
        if (!doLike && !primaryItem.canUnlike(service)) {
            val dialog = ConfirmDialog()
            with(dialog) {
                setTitleRes(R.string.unlike_error_title)
                setMessage(Joiner.format(activity.getString(R.string.unlike_error_unsupported_format), service.getName()))
                setPositiveButton(R.string.ok_button)
                show(activity.supportFragmentManager, "error_like")
            }
            primaryItem.setLiked(true)
        } else if (flipboardManager.user.getAccount(service.id) == null) {
            if (!doLike) {
                primaryItem.setLiked(false)
            } else {
                val dialog = ConfirmDialog()
                with(dialog) {
                    setTitleRes(R.string.login_alert_title)
                    setMessage(ServiceMessages.likeLoginMessage(activity, service))
                    setNegativeButton(R.string.cancel_button)
                    setPositiveButton(R.string.ok_button)
                    setDialogListener(LikeLoginDialogAction(activity, service, primaryItem, doLike, navFrom, contentItem, section))
                    show(activity.supportFragmentManager, "login")
                }
            }
        } else {
            this.sendLikeChange(service, contentItem, doLike, activity, section, navFrom)
        }
    }

    /**
     * Offline, it shows a network error and stops; a null activity skips that check and is then
     * stopped by the running check. A user without an account for the primary item's service is
     * asked to log in, with ShareItemLoginAction receiving what it needs to continue. Otherwise
     * the share choices are shown for the primary item.
     */
    @JvmStatic
    fun shareItemIfLoggedIn(activity: FlipboardActivity?,
                             section: Section,
                             feedItem: FeedItem,
                             navFrom: String) {
        if (activity != null && !FlipboardManager.instance.networkManager.isConnected) {
            ToastUtils.showError(activity!!, activity.resources.getString(R.string.network_not_available))
            return
        }
        if (activity != null && activity.isRunning()) {
            val contentItem = feedItem.getPrimaryItem()
            val service = flipboardManager.getConfigService(contentItem.getService())
            if (flipboardManager.user.getAccount(service.id) == null) {
                val dialog = ConfirmDialog()
                with(dialog) {
                    setTitleRes(R.string.login_alert_title)
                    setMessage(ServiceMessages.shareLoginMessage(activity, service))
                    setNegativeButton(R.string.cancel_button)
                    setPositiveButton(R.string.ok_button)
                    setDialogListener(ShareItemLoginAction(activity, service, section, contentItem, navFrom))
                    show(activity.supportFragmentManager, "login")
                }
            } else {
                showShareChoices(activity, section, contentItem, navFrom)
            }
        }
    }

    /**
     * A signed-out user is sent to login, and the call repeats on success. A community section
     * asks non-members to join. An item without a social activity id is reported and left
     * unchanged. Otherwise likeItem is sent with the opposite of the current like state, and
     * errors show a like error for the service looked up by the fixed id.
     */
    @JvmStatic
    fun toggleItemLike(flipboardActivity: FlipboardActivity,
                       section: Section,
                       contentItem: FeedItem,
                       itemForLikes: FeedItem,
                       navFrom: String) {
        if (SignInHelper.needsSignIn()) {
            AccountLoginActivity.start(flipboardActivity, navFrom, LoginContext(null)) { loginResult ->
                if (loginResult.isSuccessful) {
                    toggleItemLike(flipboardActivity, section, contentItem, itemForLikes, navFrom)
                }
            }
            return
        }
        if (section.isCommunity && !section.tocSection.isMember()) {
            CommunityHelper.showJoinPrompt(flipboardActivity, section, navFrom)
            return
        }
        val oid = itemForLikes.getFlipboardSocialActivityId()
        if (oid == null) {
            ErrorReporter.report(IllegalStateException("Cannot like/unlike an item without oid"), "section: " + section.remoteId + ", item: " + JsonUtils.toJson(itemForLikes))
            return
        }
        val doLike = !itemForLikes.isLiked()
        FlipboardManager.instance.flapClient
                .likeItem(contentItem, itemForLikes, section, oid, doLike, navFrom)
                .doOnError {
                    val message = ServiceMessages.likeErrorMessage(flipboardActivity, FlipboardManager.instance.getConfigService("flipboard"), doLike)
                    ToastUtils.showError(flipboardActivity, message)
                }
                .subscribe(ApiSubscriber())
        // The ad like metric is logged only if itemForLikes reports liked at this point and the
        // content item has a flint ad with a like metric value.
        if (itemForLikes.isLiked()) {
            val ad = contentItem.getFlintAd()
            val metricValues = contentItem.getMetricValues()
            if (ad != null && metricValues != null && metricValues.getLike() != null) {
                AdManager2.logAdMetric(metricValues.getLike(), ad, true, false)
            }
        }
    }

    /**
     * Sets the liked flag before the request and reverts it on failure or service error. Success
     * submits a usage event, logs the ad like metric and tells the user object about the change,
     * then forwards to responseCallback, which only logs. Failure forwards to responseCallback,
     * which logs and shows an error toast.
     */
    @JvmStatic
    fun sendLikeChange(service: ConfigService,
                       contentItem: FeedItem,
                       doLike: Boolean,
                       activity: FlipboardActivity,
                       section: Section,
                       navFrom: String) {
        val likedTitle: String? = service.pastTenseLikeAlertTitle()
        if (doLike && likedTitle != null) {
            // For a like on a service with a past-tense title, a toast is posted and placed at the
            // top, pushed down by a sixth of the content height; an 1800 px view gives 300 px.
            FlipboardManager.instance.post(Runnable {
                val toast = activity.toast()
                toast.show(0, likedTitle)
                val contentView = activity.contentView
                if (contentView != null) {
                    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, contentView.height / 6)
                }
            })
        }
        // Logs through android.util.Log only when the logger is enabled. The main logger uses the
        // bare tag, and any other logger adds its name to the tag.
        val responseCallback: ActivityCallback = object : ActivityCallback() {
            override fun onFailure(msg: String) {
                if (logger.isEnabled) {
                    Log.w(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                            "failed to " + (if (doLike) "like" else "unlike") + " item: " + msg)
                }
                val message = ServiceMessages.likeErrorMessage(activity, service, doLike)
                ToastUtils.showError(activity, message)
            }

            override fun onSuccess(obj: Map<String, Any>) {
                if (logger.isEnabled) {
                    Log.i(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                            "successful " + (if (doLike) "like" else "unlike") + ", obj: " + obj)
                }
            }

            override fun getActivity(): FlipboardActivity {
                return activity
            }
        }
        // The caller-facing callback is held by interceptedCb, so its failure toast still shows
        // when the result arrives after a garbage collection.
        val primaryPost = contentItem.getPrimaryItem()
        primaryPost.setLiked(doLike)
        // Wraps responseCallback: local state, usage and ad bookkeeping happen here first, and
        // then the outcome is passed on.
        val interceptedCb: ActivityCallback = object : ActivityCallback() {
            override fun onSuccess(obj: Map<String, Any>) {
                UsageEvents.itemEvent(
                        UsageEvent.EventCategory.item,
                        if (doLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                        section,
                        contentItem,
                        contentItem.getService())
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit(true)
                val metricValues = contentItem.getMetricValues()
                if (doLike && metricValues != null) {
                    AdManager2.logAdMetric(metricValues.getLike(), contentItem.getFlintAd(), true, false)
                }
                FlipboardManager.instance.user.onLikeChanged(doLike)
                responseCallback.onSuccess(obj)
            }

            override fun onFailure(msg: String) {
                primaryPost.setLiked(!doLike)
                responseCallback.onFailure(msg)
            }

            // responseCallback does not override onServiceError, so the base class handling
            // applies after the revert.
            override fun onServiceError(service: String, errorMessage: String) {
                primaryPost.setLiked(!doLike)
                responseCallback.onServiceError(service, errorMessage)
            }

            override fun getActivity(): FlipboardActivity {
                return activity
            }
        }

        val user = FlipboardManager.instance.user
        FlipboardManager.instance.flapClient.setItemLiked(user, doLike, section, primaryPost, interceptedCb)
    }

    /**
     * Nothing happens without a read-later service or a source URL. Both callbacks post their UI
     * work through the manager. Success logs a read_later usage event with the item id, section,
     * URL, partner id, type and service id, then shows a toast naming the service. Failure logs a
     * warning and shows an error toast naming it.
     */
    @JvmStatic
    fun shareItemToReadLater(section: Section, feedItem: FeedItem, activity: FlipboardActivity) {
        val readLaterService = FlipboardManager.instance.user.readLaterService
        if (readLaterService != null && feedItem.getSourceURL() != null) {
            val configService = flipboardManager.getConfigService(readLaterService.toString())
            val serviceName = configService.getName()
            flipboardManager.flapClient.readLater(FlipboardManager.instance.user, readLaterService, section, feedItem,
                    object : ResultCallback<Map<String, Any>> {
                        override fun onFailure(msg: String) {
                            if (logger.isEnabled) {
                                Log.w(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                                        "failed to save item to " + readLaterService + " [" + feedItem.getSourceURL() + "]: " + msg)
                            }
                            flipboardManager.post(Runnable {
                                val message = Joiner.format(activity.getString(R.string.read_later_error_title_format), serviceName)
                                activity.toast().show(0, message)
                            })
                        }

                        override fun onSuccess(obj: Map<String, Any>) {
                            flipboardManager.post(Runnable {
                                UsageEvent.create(UsageEvent.EventAction.read_later, UsageEvent.EventCategory.general)
                                        .set(UsageEvent.CommonEventData.item_id, feedItem.getId())
                                        .set(UsageEvent.CommonEventData.section_id, feedItem.getSectionID())
                                        .set(UsageEvent.CommonEventData.url, feedItem.getSourceURL())
                                        .set(UsageEvent.CommonEventData.item_partner_id, feedItem.getPartnerID())
                                        .set(UsageEvent.CommonEventData.item_type, feedItem.getType())
                                        .set(UsageEvent.CommonEventData.type, configService.id)
                                        .submit()
                                val message = Joiner.format(activity.getString(R.string.saved_to_read_later_service_format), serviceName)
                                activity.toast().show(0, message)
                            })
                        }
                    })
        }
    }

    /**
     * Opens the primary item's own detail link when it has one. Otherwise it opens a Section built
     * from the item and its primary item. For a status item, the first sub-item with no referrers
     * is first marked as referred by the primary item.
     */
    @JvmStatic
    fun openDetailSection(item: FeedItem, act: FlipboardActivity, from: String) {
        val contentItem = item.getPrimaryItem()
        val flintDetail = contentItem.getDetailSectionLink()
        if (flintDetail == null) {
            if (contentItem.isStatus()) {
                val sourceItem = item.getItems()?.firstOrNull { it.getReferredByItems() == null }
                sourceItem?.setReferredByItems(listOf(contentItem))
            }
            SectionNavigator.fromSection(Section(item, contentItem)).launch(act, from)
        } else {
            SectionNavigator.fromFeedLink(flintDetail).launch(act, from)
        }
    }

    /**
     * Fetches a share URL for the section, and FlipSectionCallback continues with it; a titleRes
     * of 0 is passed through unchanged. Unlike shareSection, the request is not bound to the
     * activity.
     */
    fun flipSection(activity: FlipboardActivity, section: Section, navFrom: String, titleRes: Int = 0) {
        FlipboardManager.instance.flapClient.getSectionShareUrl(activity, section.remoteId, section.title, section.imageUrl, false, null)
                .doOnNext(FlipSectionCallback(section, activity, navFrom, titleRes))
                .subscribe(ApiSubscriber())
    }
}
