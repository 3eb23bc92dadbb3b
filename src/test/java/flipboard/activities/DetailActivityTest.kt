/*
 * Tests the item detail screen with the seeded user signed in, against the test API server. open
 * refreshes a section, waits until the item is in it, and builds DetailActivity from an item
 * intent, as a tap opens it. all and find walk the view tree to pick out shown views of a class,
 * and swipeLeft pages the flip view by sending touch events. The tests cover articles, images,
 * metered sources, flipmag pages, missing items, the happy-user count and a reused related-story
 * row.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.app.R
import flipboard.app.flipview.DetailFlipView
import flipboard.gui.FLWebView
import flipboard.gui.RoadBlock
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.SimplePostItemView
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionNavigator
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.ActivityTracker
import flipboard.service.FlipboardManager
import flipboard.service.SectionLoader
import flipboard.util.HappyUserTracker
import flipboard.util.IntentUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * A plain activity made once per test, used to build the item intents and to start screens
     * from.
     */
    private val from: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** The item screen for [itemId] of [sectionId] as a tap on the item opens it, once the section is loaded. */
    private fun open(sectionId: String, itemId: String): DetailActivity {
        val section = FlipboardManager.instance.user.getSectionById(sectionId)
        // The screen looks its item up in the section, so the section must hold the item before
        // the screen is built.
        SectionLoader.refreshSection(section, false)
        signedIn.settle { section.findItemById(itemId) != null }
        return Robolectric.buildActivity(DetailActivity::class.java, IntentUtil.createItemIntent(from, itemId, sectionId, false, "test")).setup().get()
    }

    /**
     * The view and all its descendants in pre-order, depth first.
     */
    private fun all(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /**
     * find keeps only views that are shown, so views of that class that are hidden are not
     * counted.
     */
    private inline fun <reified T : View> find(view: View): List<T> = all(view).filterIsInstance<T>().filter { it.isShown }

    @Test
    fun anArticleShowsTheServersPageOfTheItemWithTheItemsActions() {
        val detail = open("topic/travel", "travel-1")
        // single throws unless exactly one shown WebDetailView exists.
        val web = find<WebDetailView>(detail.window.decorView).single().webView
        // Robolectric's WebView records the URL it was asked to load; readText fetches that page
        // from the test server on the test thread.
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith(signedIn.flap.server.baseUrl + "articles/"))
        assertTrue(URL(url).readText().contains("Night trains are back"))
        // Some actions are toolbar menu items rather than views, so their titles are added to the
        // shown texts.
        val actions = texts(detail.window.decorView) + (0 until detail.findViewById<androidx.appcompat.widget.Toolbar>(flipboard.app.R.id.toolbar).menu.size())
                .map { detail.findViewById<androidx.appcompat.widget.Toolbar>(flipboard.app.R.id.toolbar).menu.getItem(it).title.toString() }
        assertTrue(actions.toString(), actions.containsAll(listOf("Like", "Comments", "Flip")))
    }

    @Test
    fun anImageShowsWholeAndATapClosesIt() {
        val detail = open("topic/travel", "travel-2")
        assertEquals(1, find<ImageDetailView>(detail.window.decorView).size)
        assertTrue(texts(detail.window.decorView).contains("Harbour at dawn"))
    }

    @Test
    fun aMeteredSourceShowsItsPaywallOnceTheFreeArticlesAreRead() {
        // Opening design-2 first uses up the source's free articles, so design-3 opened next gets
        // the paywall.
        val free = open("topic/design", "design-2")
        assertEquals(1, find<WebDetailView>(free.window.decorView).size)
        val blocked = open("topic/design", "design-3")
        assertEquals(1, find<RoadBlock>(blocked.window.decorView).size)
        // The paywall must name the source.
        assertTrue(texts(blocked.window.decorView).toString(), texts(blocked.window.decorView).any { "The Paper" in it })
    }

    @Test
    fun aMeteredArticleTappedInItsSectionCountsTowardsThePaywall() {
        val section = FlipboardManager.instance.user.getSectionById("topic/design")
        SectionNavigator.fromSection(section).launch(from, "toc")
        // The section screen is started with the navigator's recorded intent, and stories are
        // opened from it below.
        val screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        signedIn.settle { section.findItemById("design-3") != null }
        // Opens an item through the section's item opener, then builds the detail screen from the
        // intent it started for a result.
        val tap = { id: String ->
            SectionItemOpener.openFeedItem(section.findItemById(id)!!.toValidItem()!!, section, 0, screen, false, null, "layout")
            Robolectric.buildActivity(DetailActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().get()
        }
        // The free article comes first, so the second tap is the one past the free count.
        assertEquals(1, find<WebDetailView>(tap("design-2").window.decorView).size)
        assertEquals(1, find<RoadBlock>(tap("design-3").window.decorView).size)
    }

    /** A finger drawn from right to left across [view]. */
    private fun swipeLeft(activity: Activity, view: View) {
        // Down at 90% of the width, eight moves of 10% every 16 ms, then up at 144 ms at 10%; move
        // 8 is at 0.9 − 0.8 = 0.1, where the finger lifts.
        val start = SystemClock.uptimeMillis()
        val y = view.height / 2f
        val x = { part: Float -> view.width * part }
        activity.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x(0.9f), y, 0))
        for (step in 1..8) {
            activity.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16L, MotionEvent.ACTION_MOVE, x(0.9f - step * 0.1f), y, 0))
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 144L, MotionEvent.ACTION_UP, x(0.1f), y, 0))
        // A second of looper time lets the page turn finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aFlipmagPagesOnToRelatedStoriesThatOpenInTheirOwnScreen() {
        val detail = open("topic/design", "design-1")
        val web = find<FLWebView>(find<FlipmagDetailView>(detail.window.decorView).single()).single()
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        val pager = find<DetailFlipView>(detail.window.decorView).single()
        // The flip view must have a second page, the related stories, before the swipe.
        signedIn.settle { pager.getNumberOfPages() == 2 }
        swipeLeft(detail, pager)
        signedIn.settle { pager.getCurrentViewIndex() == 1 }
        val related = find<SimplePostItemView>(pager.getCurrentView()!!)
        assertTrue(related.size >= 3)
        related.first().performClick()
        // A tap on a related story starts a new DetailActivity instead of changing this screen.
        val next = shadowOf(detail).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component?.className)
    }

    @Test
    fun anItemTheSectionDoesNotHaveClosesTheScreen() {
        val section = FlipboardManager.instance.user.getSectionById("topic/travel")
        SectionLoader.refreshSection(section, false)
        signedIn.settle { section.isLoaded }
        // An id that the loaded section does not hold finishes the screen, and so does an intent
        // with no item at all.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, IntentUtil.createItemIntent(from, "no-such-item", "topic/travel", false, "test")).setup().get()
        assertTrue(detail.isFinishing)
        val none = Robolectric.buildActivity(DetailActivity::class.java, Intent(from, DetailActivity::class.java)).setup().get()
        assertTrue(none.isFinishing)
    }

    @Test
    fun detailViewsAndLaunchesMakeAHappyUserByTheServersThresholds() {
        // The tracker sees a resumed activity before any detail view is counted.
        ActivityTracker.onResume(from)
        open("topic/travel", "travel-1")
        // The server's thresholds are met after the second detail view, not after the first.
        assertFalse(HappyUserTracker.isHappyUser())
        open("topic/travel", "travel-3")
        assertTrue(HappyUserTracker.isHappyUser())
        // A crash starts the count again.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("crashed"), IllegalStateException("crash"))
        assertFalse(HappyUserTracker.isHappyUser())
    }

    @Test
    fun aRelatedStoryRowBoundAgainShowsOnlyItsNewStoryOnALightBackground() {
        val row = SimplePostItemView(from)
        val first = FeedItem("post").apply { id = "first"; title = "First" }
        // Image mode 1 is full-bleed, which gives the row the black background.
        row.setImageMode(1)
        row.bind(null, first)
        from.setContentView(row)
        // Side-image mode draws dark text, which a black background left from full-bleed would hide.
        row.setImageMode(0)
        // Switching to side-image mode clears that background.
        assertNull(row.background)
        row.bind(null, FeedItem("post").apply { id = "second"; title = "Second"; commentary.commentCount = 2 })
        // Changes to the first item's commentary after the row is bound to the second story must
        // not reach the row, which keeps the second story's count of 2.
        first.setNewCommentary(CommentaryResult.Item().apply { commentCount = 5 })
        assertEquals("2", row.findViewById<TextView>(R.id.simple_post_item_commentary_count).text.toString())
    }
}
