package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import flipboard.activities.TopicPickerActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionNavigator
import flipboard.home.TabletTocActivity
import flipboard.model.Ad
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Builds the intents that open the app's screens, and starts them.
 */
object IntentUtil {
    // The item, compose and list screens are started by class name: they are built apart from the
    // launch and home screens, and read the extras put here.
    private const val DETAIL_ACTIVITY = "flipboard.activities.DetailActivity"
    private const val FLIP_COMPOSE_ACTIVITY = "flipboard.activities.FlipComposeActivity"
    private const val GENERIC_FRAGMENT_ACTIVITY = "flipboard.activities.GenericFragmentActivity"
    /**
     * The fragment screen picks the suggested-users list by this number, so both sides must agree
     * on it.
     */
    private const val FRAGMENT_TYPE_SUGGESTED_USERS = 5

    /** The first screen of the first-launch flow: the topic picker. */
    @JvmStatic
    fun createFirstLaunchIntent(context: Context): Intent {
        return Intent(context, TopicPickerActivity::class.java)
    }

    /** The home screen of the current home mode: the carousel on a phone, the grid otherwise. */
    @JvmStatic
    fun createHomeIntent(context: Context): Intent {
        // Read on each call, so a change of home mode applies from the next home intent.
        val home = if (FlipboardManager.instance.homeMode == FlipboardManager.HomeMode.HOME_CAROUSEL) {
            HomeCarouselActivity::class.java
        } else {
            TabletTocActivity::class.java
        }
        return Intent(context, home)
    }

    /** The detail screen of one item of a section, found there by its id. */
    @JvmStatic
    fun createItemIntent(context: Context, itemId: String?, sectionId: String?, fullscreen: Boolean, navFrom: String?): Intent {
        // Named by string, so a renamed or moved detail screen is not caught at compile time.
        val intent = Intent().setClassName(context, DETAIL_ACTIVITY)
        // "sid" and "extra_current_item" together locate the item, so the detail screen must read
        // these same keys.
        intent.putExtra("sid", sectionId)
        intent.putExtra("extra_current_item", itemId)
        intent.putExtra("flipboard_nav_from", navFrom)
        intent.putExtra("extra_fullscreen", fullscreen)
        return intent
    }

    /** The detail screen showing the image of one item of a section, as large as the item has it. */
    @JvmStatic
    fun createImageDetailIntent(context: Context, itemId: String?, sectionId: String?, fullscreen: Boolean, navFrom: String?): Intent {
        val intent = createItemIntent(context, itemId, sectionId, fullscreen, navFrom)
        // Looked up among the user's sections; if the section or the item is not loaded, the image
        // URL is left out.
        val section = sectionId?.let { FlipboardManager.instance.user.findSectionById(it) }
        val image = itemId?.let { section?.findItemById(it) }?.getAvailableImage()
        // Largest first: xlarge, large, then original, and only then medium and small.
        val imageUrl = image?.let { it.xlargeURL ?: it.largeURL ?: it.originalURL ?: it.mediumURL ?: it.smallURL }
        // Without an image URL the intent still opens the item's detail.
        if (imageUrl != null) {
            intent.putExtra("detail_image_url", imageUrl)
        }
        return intent
    }

    /** Images and videos fill the screen; other items show with the app's bars. */
    @JvmStatic
    fun opensFullscreen(context: Context, item: FeedItem): Boolean {
        return item.isImage() || item.isVideo()
    }

    /**
     * Opens [item] of [section] in the detail screen, [fullscreen] or with the app's bars; with
     * [openComments] its comments open over it, for a reply to [replyTo].
     */
    @JvmStatic
    fun openItemDetails(activity: Activity, section: Section, item: FeedItem?, navFrom: String, openComments: Boolean, fullscreen: Boolean, replyTo: String?) {
        // A null item opens nothing.
        if (item == null) return
        val intent = createItemIntent(activity, item.getId(), section.remoteId, fullscreen, navFrom)
        if (openComments) {
            // replyTo is put even when null, which leaves a plain comment.
            intent.putExtra("extra_target_action", "extra_target_comment")
            intent.putExtra("extra_reply_to", replyTo)
        }
        activity.startActivity(intent)
    }

    /** Starts the detail screen for an item, for a result. */
    @JvmStatic
    fun startItemActivity(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) {
        // Null options start the screen with the default animation.
        startItemActivityWithOptions(activity, item, section, intent, requestCode, null)
    }

    /** Starts the detail screen for an item with launch options (e.g. a scale-up animation), for a result. */
    @JvmStatic
    fun startItemActivityWithOptions(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) {
        // The detail screen finds the item by these two ids, so they always match the given pair.
        intent.putExtra("sid", section.remoteId)
        intent.putExtra("extra_current_item", item.getId())
        // requestCode comes back to activity's onActivityResult.
        activity.startActivityForResult(intent, requestCode, options)
    }

    /** Opens the web page at [url] (a legal page, say) in the browser, titled [title] where it shows one. */
    @JvmStatic
    fun openWebPage(activity: Activity, title: String, url: String?, navFrom: String) {
        // A null url opens nothing.
        if (url == null) {
            return
        }
        // The system chooses the app; startActivity throws ActivityNotFoundException when no app
        // can view the URL.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.putExtra(Intent.EXTRA_TITLE, title)
        intent.putExtra("flipboard_nav_from", navFrom)
        activity.startActivity(intent)
    }

    /** Opens a web address in the app's detail screen, keeping the ad and section it came from. */
    @JvmStatic
    fun openUrl(activity: Activity, url: String?, ad: Ad?, section: Section?) {
        if (url == null) {
            return
        }
        val intent = Intent().setClassName(activity, DETAIL_ACTIVITY)
        intent.putExtra("detail_open_url", url)
        // "sid" is put only when there is a section, and the ad id and type only when there is an
        // ad.
        section?.let { intent.putExtra("sid", it.remoteId) }
        ad?.let {
            intent.putExtra("extra_referring_ad_id", it.ad_id)
            intent.putExtra("extra_referring_ad_type", it.ad_type)
        }
        activity.startActivity(intent)
    }

    /** The list of people the user may want to follow. */
    @JvmStatic
    fun openFindFriends(activity: Activity, userId: String?, navFrom: String) {
        val intent = Intent().setClassName(activity, GENERIC_FRAGMENT_ACTIVITY)
        // The title is read from the activity's resources, so it follows the current locale.
        intent.putExtra("fragment_title", activity.getString(R.string.find_friends))
        intent.putExtra("generic_fragment_type", FRAGMENT_TYPE_SUGGESTED_USERS)
        intent.putExtra("extra_nav_from", navFrom)
        intent.putExtra("extra_user_id", userId)
        activity.startActivity(intent)
    }

    /** The feed of the items a user liked. */
    @JvmStatic
    fun openUserLikes(context: Context, userId: String, navFrom: String) {
        // The user id is encoded, so an id "a/b" becomes "a%2Fb" and cannot split the section id.
        SectionNavigator.fromSectionId("flipboard/likes%2F" + Uri.encode(userId)).launchActivity(context, navFrom)
    }

    /** The section of a magazine. */
    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        SectionNavigator.fromSectionFields(magazine.remoteid, magazine.title, null, magazine.service, null)
                .launchActivity(context, navFrom)
    }

    /**
     * The section [sectionId] of the outside [service] the user is signed in to (its lists, ...).
     * Without [navFrom], the service itself is named as where the user came from.
     */
    @JvmStatic
    fun openServiceSection(context: Context, service: ConfigService, sectionId: String, navFrom: String?) {
        SectionNavigator.fromSectionFields(sectionId, service.getName(), null, service.id, null)
                .launchActivity(context, navFrom ?: service.id)
    }

    /** The compose screen that flips a caption and a photo into a magazine. */
    @JvmStatic
    fun openCompose(activity: Activity, profileSectionLink: FeedSectionLink?, magazineRemoteId: String) {
        val intent = Intent().setClassName(activity, FLIP_COMPOSE_ACTIVITY)
        // The compose screen reads the target magazine from "remoteId".
        intent.putExtra("remoteId", magazineRemoteId)
        activity.startActivity(intent)
    }
}
