package flipboard.gui.section

import android.app.ActivityOptions
import android.view.View
import app.experiments.RemoteFlags
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section
import flipboard.util.IntentUtil

/**
 * Opens an article that has no flipmag layout straight on its web page in the item screen, when
 * the remote flags ask to avoid flipmag wherever possible.
 */
object PostItemOpener {

    @JvmStatic
    fun isEnabled(): Boolean = RemoteFlags.isFlipmagDisabledIfPossible

    /**
     * Opens [item] of [section] on its web page. [index] is the page it was tapped on and [view] the
     * tapped view the screen grows out of.
     */
    @JvmStatic
    fun openPostItem(item: PostItem<FeedItem>, section: Section, index: Int, activity: FlipboardActivity, fromSeneca: Boolean, view: View?, navFrom: String) {
        val legacyItem = item.legacyItem
        val intent = IntentUtil.createItemIntent(activity, item.id, section.remoteId, false, navFrom)
        intent.putExtra("detail_open_url", legacyItem.sourceURL)
        intent.putExtra("pages_since_last_ad", index)
        // Only launches from seneca carry these two extras.
        if (fromSeneca) {
            intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
            intent.putExtra("opened_from_seneca", true)
        }
        // Added only when absent, so the section holds the item the intent names without a
        // duplicate.
        if (section.findItemById(item.id) == null) {
            section.addItems(listOf(legacyItem))
        }
        // With no view the screen opens without the animation. With a view it scales up from that
        // view's full bounds.
        val options = view?.let { ActivityOptions.makeScaleUpAnimation(it, 0, 0, it.width, it.height).toBundle() }
        IntentUtil.startItemActivityWithOptions(activity, legacyItem, section, intent, 20034, options)
    }
}
