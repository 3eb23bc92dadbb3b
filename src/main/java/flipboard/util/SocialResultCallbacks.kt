package flipboard.util

import android.content.DialogInterface
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.section.SectionHelper
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

/*
 * What SocialActions does with the answers of its requests.
 */

/** A block or unblock went through: the profile section now shows the other state. */
class BlockResultCallback<T>(private val activity: FlipboardActivity, private val section: Section) : Consumer<T> {
    override fun accept(result: T) {
        // This flips the flag instead of reading the result. Each successful block or unblock must
        // therefore land here exactly once, or the flag stops matching the server.
        section.meta.blocked = !section.meta.blocked
        SectionHelper.handleSectionChange(activity, section, "blocked")
    }
}

/** A block or unblock failed. */
class BlockErrorCallback(private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        if (activity.isRunning()) {
            activity.toast().showError(activity.getString(R.string.please_try_again_later))
        }
    }
}

/** A user report went through: the user's muted authors are synced, so the author's items go. */
object FlagUserSuccess : Consumer<Any> {
    override fun accept(result: Any) {
        // Syncing fetches the user's state again, which picks up the mute the report caused.
        FlipboardManager.instance.user.sync()
    }
}

/** A user report went through: the reporter is thanked. */
class FlagUserNext(private val activity: FlipboardActivity) : Consumer<Any> {
    override fun accept(result: Any) {
        if (activity.isRunning()) {
            activity.toast().showSuccess(activity.getString(R.string.report_user_done))
        }
    }
}

/** A user report failed. */
class FlagUserError(private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        if (activity.isRunning()) {
            activity.toast().showError(activity.getString(R.string.please_try_again_later))
        }
    }
}

/** An item was dismissed: the dismissal is logged with how and where it happened. */
class HideItemCallback(private val section: Section,
                       private val navMethod: UsageEvent.MethodEventData,
                       private val navFrom: String) : ItemHider.Callback {
    override fun onResult(item: FeedItem, success: Boolean) {
        // Failures are logged too, with success set to 0.
        UsageEvent.create(UsageEvent.EventAction.hide, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.item_id, item.getId())
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                .submit()
    }
}

/**
 * An item was hidden: it leaves the section on success; a failure is told to the user and the
 * item stays.
 */
class RemoveHiddenItemCallback(private val section: Section,
                               private val item: FeedItem,
                               private val activity: FlipboardActivity) : ItemHider.Callback {
    override fun onResult(item: FeedItem, success: Boolean) {
        // The work goes through FlipboardManager.post instead of running on the thread that
        // delivered the result.
        FlipboardManager.instance.post {
            if (success) {
                // this.item is the item given at construction. The item argument of onResult is
                // not used.
                section.removeItem(this.item)
                // Only a section screen scrolls back to the top. Other screens just lose the item.
                if (activity is SectionActivity) {
                    SectionActivityRefresh(activity).run()
                }
            } else if (activity.isRunning()) {
                activity.toast().showError(activity.getString(R.string.please_try_again_later))
            }
        }
    }
}

/** Brings an open section screen up to date after its items changed. */
class SectionActivityRefresh(private val activity: SectionActivity) : Runnable {
    override fun run() {
        if (activity.isRunning()) {
            activity.scrollToTop()
        }
    }
}

/** The share address of a section arrived: the section item is shared with it. */
class SectionShareCallback(private val item: FeedItem,
                           private val activity: FlipboardActivity,
                           private val section: Section,
                           private val navFrom: String,
                           private val titleRes: Int) : Consumer<String> {
    override fun accept(shareUrl: String) {
        // This overwrites the source URL of the caller's item object in place.
        item.setSourceURL(shareUrl)
        SocialActions.shareItem(activity, item, section, navFrom, titleRes)
    }
}

/** The share address of a section arrived: the section is offered for flipping into a magazine. */
class FlipSectionCallback(private val section: Section,
                          private val activity: FlipboardActivity,
                          private val navFrom: String,
                          private val titleRes: Int) : Consumer<String> {
    override fun accept(shareUrl: String) {
        // A stand-alone item of type "section" carries the section into the share flow.
        val item = FeedItem()
        item.setType("section")
        item.setFeedType(section.feedType)
        item.setTitle(section.title)
        item.setSourceURL(shareUrl)
        FlipboardManager.instance.post {
            if (activity.isRunning()) {
                // A titleRes of 0 means there is no title, and null is passed.
                SocialActions.shareFromView(activity, activity.contentView, section, item, navFrom, if (titleRes != 0) activity.getString(titleRes) else null)
            }
        }
    }
}

/** The answer of a flip into a magazine, told as a success or a failure. */
object FlipIntoMagazineResult : Function<FlapObjectResult, Boolean> {
    override fun apply(result: FlapObjectResult): Boolean {
        if (!result.success) {
            // Throwing turns an unsuccessful answer into an error in the Rx chain. A missing
            // message falls back to "flip failed".
            throw IllegalStateException(result.errormessage ?: "flip failed")
        }
        return true
    }
}

/** The user picked how to share on a service: the item goes to the share screen for it. */
class ShareChoiceClick(private val item: FeedItem,
                       private val section: Section,
                       private val navFrom: String,
                       private val service: ConfigService,
                       private val activity: FlipboardActivity) : Runnable {
    override fun run() {
        // The tap is logged even when no share screen opens below.
        UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_share, section, item, service.id)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        // An item with no source URL opens nothing.
        item.getSourceURL()?.let { SocialActions.openShareActivity(activity, it, section) }
    }
}

/** One entry of the share choices: runs [shareAction]. */
class ShareChoiceItem(private val section: Section,
                      private val item: FeedItem,
                      private val shareAction: Runnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        shareAction.run()
    }
}
