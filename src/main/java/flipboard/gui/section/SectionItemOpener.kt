/*
 * Turns a tap on a feed item into navigation, choosing where to go from the item's runtime type.
 * Both public entry points feed into dispatchItemClick, except that openFeedItem first hands
 * eligible posts to PostItemOpener. dispatchItemClick records native-ad clicks and unwraps the
 * ad's inner item. It then tries a fixed order of cases: covers, section links, albums, status
 * items, the direct-launch flag, videos, and a general path that may open the link through
 * ButtonLinks. Every in-app item launch ends in launchItemActivity, which makes sure the section
 * holds the item before the item screen starts.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.app.R
import app.button.ButtonLinks
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.util.IntentUtil
import flipboard.util.SocialActions
import flipboard.util.VideoActions

object SectionItemOpener {
    /**
     * Skips the PostItemOpener check that openFeedItem makes, so every item, posts included, goes
     * straight to the type dispatch.
     */
    @JvmStatic
    fun openItem(item: ValidItem<FeedItem>, section: Section, index: Int, activity: FlipboardActivity, fromSeneca: Boolean, view: View?, navFrom: String?) {
        dispatchItemClick(item, section, index, activity, fromSeneca, view, navFrom)
    }

    @JvmStatic
    fun openFeedItem(item: ValidItem<FeedItem>, section: Section, index: Int, activity: FlipboardActivity, fromSeneca: Boolean, view: View?, navFrom: String) {
        when {
            // A post goes to PostItemOpener only when it is not a flipmag item and that opener
            // reports itself enabled; any other combination falls back to the generic dispatch.
            item is PostItem && !item.legacyItem.isFlipmagItem && PostItemOpener.isEnabled() -> PostItemOpener.openPostItem(item, section, index, activity, fromSeneca, view, navFrom)
            else -> dispatchItemClick(item, section, index, activity, fromSeneca, view, navFrom)
        }
    }

    private fun dispatchItemClick(item: ValidItem<FeedItem>, section: Section, index: Int, activity: FlipboardActivity, fromSeneca: Boolean, view: View?, navFrom: String?) {
        // Native ads are unwrapped to their inner item for the type checks; the original item is still what gets opened
        var targetItem: ValidItem<*>? = item

        var flintAd: Ad? = null
        if (item is NativeAdItem && item.flintAd is Ad) {
            // The click is tracked before the deeplink check, so it is recorded on both the
            // deeplink path and the normal path.
            AdManager2.trackAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd as Ad, false)
            if ((item.flintAd as Ad).deeplink_clicks) {
                // Deeplink ads open the source URL with an ACTION_VIEW intent and return, so none
                // of the type cases below run for them.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceUrl)))
                return
            }

            // The ad is kept so that later launches can attach it to the opened section or item.
            flintAd = item.flintAd as Ad
            targetItem = item.item
        }

        when {
            targetItem is SectionCoverItem -> {
                // It's a cover! Ignore
            }

            targetItem is SectionLinkItem -> {
                // Only links whose feedType is exactly "bundle" carry parent context. A bundle
                // link in section X passes X's remoteId and the link item's id, while any other
                // link passes null for both.
                val isBundle = targetItem.feedType == "bundle"
                val parentSectionId = if (isBundle) section.remoteId else null
                val parentItemId = if (isBundle) targetItem.id else null
                SectionNavigator.fromFeedLinkWithAd(targetItem.sectionLink, flintAd, section)
                        .launchActivity(activity, "section_item", parentSectionId, parentItemId)
            }

            // The album and status cases read legacyItem from item, the outer one, not from the
            // unwrapped targetItem.
            targetItem is AlbumItem -> SocialActions.openDetailSection(item.legacyItem, activity, "item-album")
            targetItem is StatusItem -> SocialActions.openComments(item.legacyItem, section, activity, "layout_item", false)
            // This flag is checked before the VideoItem case, so when it is on, videos and every
            // later type open in the item screen. It also passes false for fullscreen instead of
            // asking opensFullscreen.
            FlipboardManager.instance.useDirectItemLaunch() -> {
                val intent = IntentUtil.createItemIntent(activity, item.id, section.remoteId, false, navFrom)
                launchItemActivity(intent, item, flintAd, section, index, activity, view)
            }

            targetItem is VideoItem -> // The user has clicked on a video
                VideoActions.openVideo(activity, section.remoteId, item.legacyItem.metricValues, item.legacyItem, null, navFrom, true)

            else -> {
                if (targetItem is RoundupItem) {
                    // The roundup entry is logged with 0 before either branch below, whichever one
                    // then opens it.
                    UsageEvents.storyRoundupEnter(section, item.legacyItem, 0)
                }
                val serviceConfig = ServiceConfig.current
                // Opening in Button needs openLayoutLinksInButton to be on. If the wifi-only
                // setting is also on, it needs a wifi connection too; for example, both flags on
                // while on cellular data sends the item to startItemIntent.
                if (serviceConfig.openLayoutLinksInButton && (!serviceConfig.openLayoutLinksInButtonOnWifiOnly || FlipboardManager.instance.networkManager.isWifiConnected)) {
                    val sourceURL = item.legacyItem.getSourceURL()
                    val legacyItem = item.legacyItem
                    // Counts as opened from a section when the item is marked as in a group or its
                    // legacy item has a parent group.
                    val fromSection = item.isInGroup || item.legacyItem.getParentGroup() != null
                    // A null navFrom is sent as an empty string. The trailing lambda opens the
                    // item in the app's own item view with the same ad and index.
                    ButtonLinks.openWithButton(sourceURL, activity, section, legacyItem, navFrom.orEmpty(), true, fromSection, section.isInUserToc(), false) {
                        openItemWithAd(activity, section, item, flintAd, index, fromSeneca, view, navFrom)
                    }
                } else {
                    // It's a regular FeedItem, and we should launch the detail view
                    startItemIntent(activity, section, item, flintAd, index, fromSeneca, view, navFrom)
                }
            }
        }
    }

    /**
     * Public pass-through to startItemIntent; a null item fails at the !! there.
     */
    @JvmStatic
    fun openItemWithAd(activity: FlipboardActivity, section: Section, item: ValidItem<FeedItem>?, ad: Ad?, index: Int, fromSeneca: Boolean, view: View?, navFrom: String?) {
        startItemIntent(activity, section, item, ad, index, fromSeneca, view, navFrom)
    }

    private fun launchItemActivity(intent: Intent, item: ValidItem<FeedItem>?, ad: Ad?, section: Section, index: Int, activity: FlipboardActivity, view: View?) {
        intent.putExtra("pages_since_last_ad", index)
        // The item screen is started with this section, so an item missing from it is appended
        // first. A null item throws here.
        if (section.findItemById(item!!.id) == null) {
            section.addItems(listOf(item.legacyItem))
        }
        // The scale-up needs a view to animate from, and it grows from the view's top-left corner
        // over its full width and height. This path returns early, so the image fade and tap
        // metric below never run for it.
        if (FlipboardManager.instance.useDirectItemLaunch() && view != null) {
            val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
            IntentUtil.startItemActivityWithOptions(activity, item.legacyItem, section, intent, 20034, options.toBundle())
            return
        }
        IntentUtil.startItemActivity(activity, item.legacyItem, section, intent, 20034)
        // Only image items get the fade-in. Their tap-to-expand metric is logged only when both
        // the metric values and that metric exist.
        if (item is ImageItem) {
            activity.overridePendingTransition(R.anim.fade_in, 0)
            val metrics = item.adMetricValues
            metrics?.let {
                val tapMetric = it.tapToExpand
                if (tapMetric != null) {
                    AdManager2.logAdMetric(tapMetric, ad, true, false)
                }
            }
        }
    }

    private fun startItemIntent(activity: FlipboardActivity, section: Section, item: ValidItem<FeedItem>?, ad: Ad?, index: Int, fromSeneca: Boolean, view: View?, navFrom: String?) {
        // Unlike the direct-launch case, the fullscreen flag here comes from opensFullscreen for
        // the item.
        val intent = IntentUtil.createItemIntent(activity, item!!.id, section.remoteId, IntentUtil.opensFullscreen(activity, item.legacyItem), navFrom)
        // These extras are added only for Seneca launches; other callers get the plain intent.
        if (fromSeneca) {
            intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
            intent.putExtra("opened_from_seneca", true)
        }
        launchItemActivity(intent, item, ad, section, index, activity, view)
    }
}
