package app.feed.item

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PackageFeedTest {
    @get:Rule
    val signedIn = SignedInRule()

    @Before
    fun packageLayoutOn() {
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("force_ngl", true).commit()
    }

    private lateinit var screen: SectionActivity
    private lateinit var list: RecyclerView
    private val adapter get() = list.adapter as PackageFeedAdapter

    /** Opens the Weekend section as a tap on a link to it does, and waits for all its items. */
    private fun openWeekend() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.fromSectionId("topic/weekend").launch(from, "toc")
        screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        signedIn.settle { findList(screen.window.decorView)?.let { list = it } != null }
        signedIn.settle {
            layOut()
            adapter.itemsCopy.any { it is FranchiseSeeMoreItem }
        }
    }

    private fun findList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    /** Lays the list out tall enough to hold every row, as if the reader scrolled through it. */
    private fun layOut(height: Int = 40000) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, height)
    }

    private fun holderAt(index: Int): PackageViewHolder = list.findViewHolderForAdapterPosition(index) as PackageViewHolder

    private fun indexOf(itemId: String) = adapter.indexOfItem(itemId)

    /** Picks the first entry of the menu that popped up ("Hide this story"). */
    private fun pickFirstMenuItem() {
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        (popup.contentView as android.widget.ListView).performItemClick(null, 0, 0)
    }

    @Test
    fun theSectionShowsEachKindOfItemInItsOwnRow() {
        openWeekend()
        val rows = (0 until adapter.itemCount).map { holderAt(it)::class.java.simpleName }
        assertTrue(rows.toString(), rows.containsAll(listOf("IntroItemViewHolder", "StatusItemViewHolder", "PostViewHolder",
                "ImageItemViewHolder", "PackageGroupHeaderHolder", "SeeMoreViewHolder", "DividerViewHolder")))
        val kinds = adapter.itemsCopy.map { it::class.java.simpleName }
        assertTrue(kinds.toString(), kinds.containsAll(listOf("IntroItem", "PackageStatusItem", "ImagePackageItem",
                "AlbumPackageItem", "AudioPackageItem", "GroupHeaderItem", "PostPackageItem", "FranchiseSeeMoreItem")))
        val shown = texts(list)
        assertTrue(shown.toString(), shown.containsAll(listOf("Our picks for a slow weekend.", "Best on a Sunday morning.",
                "A walk along the old canal", "Sunrise over the fields", "Three short trips", "Put the phone away for an hour.")))
        // The numbered group numbers its stories.
        assertTrue(shown.toString(), shown.any { it.startsWith("1. ") && it.endsWith("By train to the coast") })
    }

    @Test
    fun aHiddenStoryShowsTheHiddenRowUntilUndone() {
        openWeekend()
        val row = indexOf("weekend-2")
        holderAt(row).itemView.findViewById<View>(R.id.package_item_action_bar_overflow).performClick()
        pickFirstMenuItem()
        layOut()
        assertTrue(adapter.itemsCopy[row] is HiddenItem)
        assertEquals("You will see less of this.", holderAt(row).itemView.findViewById<TextView>(R.id.package_hidden_item_message).text.toString())

        signedIn.settle { screen.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        screen.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        layOut()
        assertTrue(adapter.itemsCopy[row] is ImagePackageItem)
        assertTrue("Sunrise over the fields" in texts(list))
    }

    @Test
    fun aStoryTheServerWillNotHideComesBack() {
        openWeekend()
        // A status has no address, so the server has nothing to show less of.
        val row = indexOf("weekend-5")
        holderAt(row).itemView.findViewById<View>(R.id.package_item_action_bar_overflow).performClick()
        pickFirstMenuItem()
        assertTrue(adapter.itemsCopy[row] is HiddenItem)
        signedIn.settle { adapter.itemsCopy[row] !is HiddenItem }
        assertEquals("The story could not be hidden.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anAdFromTheAdServerIsPlacedAmongTheStoriesAndReportsItsImpressionAndClick() {
        signedIn.flint.addAd("""{"ad_type": "native", "impression_value": "imp-weekend", "click_value": "click-weekend",
            "item": {"type": "native-ad", "id": "ad-weekend", "clickValue": "click-weekend",
                     "refersTo": {"type": "post", "id": "ad-weekend-post", "title": "Tents for two", "advertiserName": "Camp Co", "clickValue": "click-weekend",
                                  "sourceURL": "https://ads.example/tents"}}}""")
        openWeekend()
        // Back at the top of the list, the ad goes among the stories below the screen.
        layOut(800)
        list.scrollBy(0, 10)
        signedIn.settle { adapter.itemsCopy.any { it is NativeAdItem } }
        layOut()
        val row = adapter.itemsCopy.indexOfFirst { it is NativeAdItem }
        val adRow = holderAt(row)
        assertTrue(adRow is ConstructedNativeAdViewHolder)
        signedIn.settle { signedIn.flint.impressions.any { it["impression_value"] == listOf("imp-weekend") } }
        adRow.itemView.performClick()
        signedIn.settle { signedIn.flint.clicks.isNotEmpty() }
    }

    @Test
    fun withNoAdFromTheAdServerTheListShowsItsStoriesAlone() {
        val queries = signedIn.flint.received("query").size
        openWeekend()
        signedIn.settle { signedIn.flint.received("query").size > queries }
        layOut()
        assertTrue(adapter.itemsCopy.none { it is AdItem<*> })
    }
}
