package app.feed.item

import android.content.Intent
import android.view.View
import android.widget.Toast
import app.rx.ApiSubscriber
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.followers.FollowersView
import flipboard.gui.section.ItemReportMenu
import flipboard.gui.section.SectionEvents
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionNavigator
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.service.audioPlayer
import flipboard.util.ItemHider
import flipboard.util.SocialActions
import io.reactivex.schedulers.Schedulers

/**
 * What the rows of a section's package feed do when tapped: a story opens through
 * [SectionItemOpener], a section link opens its section, the action bar's like, flip and share go
 * to [SocialActions], and the overflow button opens the item's menu ([ItemReportMenu]); a story the
 * reader asked for less of shows as the hidden row, with undo. [navFrom] is
 * where the openings are reported from; [adapter] gives the list, built after this.
 */
class SectionItemActions(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val navFrom: String,
        private val usage: SectionEvents,
        private val adapter: () -> PackageFeedAdapter
) : SectionContainer.ItemActionHandler {

    override fun onClickItem(item: ValidItem<FeedItem>, view: View) {
        // Counted for the visit's usage before the story opens.
        usage.clickCount++
        SectionItemOpener.openFeedItem(item, section, adapter().indexOfItem(item.id), activity, false, view, navFrom)
    }

    override fun onClickLink(sectionLink: ValidSectionLink) {
        SectionNavigator.factory.createFromSectionLink(sectionLink, null, section).launch(activity, navFrom)
    }

    override fun onAuthorClick(sectionLink: ValidSectionLink) {
        onClickLink(sectionLink)
    }

    override fun onAttributionClicked(item: FeedItem) {
        // Without an author link the tap does nothing.
        val link = item.primaryItem.authorSectionLink ?: return
        SectionNavigator.factory.createFromFeedLink(link, null, section).launch(activity, navFrom)
    }

    override fun onLikeClick(item: FeedItem, likeItem: FeedItem) {
        SocialActions.toggleItemLike(activity, section, item, likeItem, navFrom)
    }

    override fun onFlipClick(item: FeedItem, view: View) {
        SocialActions.shareFromView(activity, view, section, item, navFrom, null)
    }

    /** The story's menu, [ItemReportMenu]; the like and flip buttons are on the row itself. */
    override fun onOverflowClick(item: FeedItem, button: View, itemView: View, isInGroup: Boolean, isHeader: Boolean) {
        ItemReportMenu.showItemOverflowMenu(activity, button, item, section, flipFromView = itemView)
    }

    /**
     * The reader asked for less of [item] (its menu told the server): the story is replaced by the
     * hidden row at once; "Undo" brings it back and takes the request back on the server.
     */
    fun onItemHidden(item: FeedItem) {
        // The section marks the story hidden first, so the row redrawn next shows the hidden text.
        section.setItemHidden(item, true)
        adapter().refreshItem(R.string.package_hidden_item_text, item)
        // The snackbar is anchored to the window's content, because the row it is about is gone.
        Snackbar.make(activity.findViewById(android.R.id.content), R.string.package_hidden_item_text, Snackbar.LENGTH_LONG)
                .setAction(R.string.package_hidden_item_undo) {
                    // The story comes back on screen at once, without waiting for the server.
                    showItem(item)
                    // Runs on the io scheduler. Its result and any error are swallowed by
                    // ApiSubscriber.
                    FlipboardManager.instance.flapClient.network
                            .negativePreferences("url", item.getSourceURL(), section.remoteId, System.currentTimeMillis(), true)
                            .subscribeOn(Schedulers.io())
                            .subscribe(ApiSubscriber())
                }
                .show()
    }

    private fun showItem(item: FeedItem) {
        section.setItemHidden(item, false)
        // Every row is redrawn, which brings the story back in place of its hidden row.
        adapter().refreshItems()
    }

    override fun onAudioPlayPauseClicked(item: AudioItem<FeedItem>) {
        // The h264 URL is preferred over the source URL. With neither, nothing plays.
        val url = item.legacyItem.h264URL ?: item.sourceUrl ?: return
        FlipboardManager.instance.audioPlayer.togglePlayback(item.id, url)
    }

    /** The reader does not want this franchise: its stories are hidden from the section. */
    override fun onOptOut(franchiseItem: FranchiseItem<FeedItem>) {
        for (child in franchiseItem.items) {
            val item = child.legacyItem
            onItemHidden(item)
            // A story the server did not take back comes back.
            ItemHider.hide(section, item, object : ItemHider.Callback {
                override fun onResult(item: FeedItem, success: Boolean) {
                    if (!success) {
                        activity.runOnUiThread {
                            showItem(item)
                            Toast.makeText(activity, R.string.package_hide_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }
    }

    /** A tap on a count of a profile: its followers are listed. */
    override fun onMetricClicked(metricType: String) {
        // The profile's user comes before the author. With neither, the tap does nothing.
        val userId = section.profileUserId ?: section.authorUserId ?: return
        // Only the follower count opens anything; other metrics are ignored.
        if (metricType == "follower") {
            val sheet = BottomSheetDialog(activity)
            sheet.setContentView(FollowersView(activity, userId, section.profileDisplayName).getView())
            sheet.show()
        }
    }

    override fun onManageMuted() {
        // Started by class name, not by a class reference.
        activity.startActivity(Intent().setClassName(activity, MANAGE_MUTED_ACTIVITY))
    }

    override fun onShareSection(view: View) {
        SocialActions.shareSection(activity, section, navFrom)
    }

    override fun loadMore() {
        // No second load starts while one runs, and none starts when the section has nothing more.
        if (section.canFetchMore() && !section.isLoading) {
            SectionLoader.loadMore(section)
        }
    }

    private companion object {
        /** The screen listing the sources and users the reader muted. */
        const val MANAGE_MUTED_ACTIVITY = "flipboard.activities.ManageBlockedUsersActivity"
    }
}
