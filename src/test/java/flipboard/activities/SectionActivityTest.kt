package flipboard.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    /** Opens the followed Travel section the way a tap on it does, and waits for its items. */
    private fun openTravel(): SectionActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.fromSection(FlipboardManager.instance.user.findSectionById("topic/travel")!!).launch(from, "toc")
        val section = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        signedIn.settle { "Night trains are back" in texts(section.window.decorView) }
        return section
    }

    private fun itemViews(view: View): List<View> = (if (view.tag is FeedItem && view.isShown) listOf(view) else emptyList()) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { itemViews(view.getChildAt(it)) } else emptyList()

    @Test
    fun aSectionOpenedThroughTheNavigatorShowsItsItemsFromTheServer() {
        val shown = texts(openTravel().window.decorView)
        assertEquals("Travel", shown.first())
        assertTrue(shown.toString(), shown.containsAll(listOf("Night trains are back", "Harbour at dawn")))
    }

    @Test
    fun aTappedItemOpensInTheItemScreen() {
        val section = openTravel()
        itemViews(section.window.decorView).first { (it.tag as FeedItem).id == "travel-1" }.performClick()
        val item = shadowOf(section).nextStartedActivityForResult.intent
        assertEquals("flipboard.activities.DetailActivity", item.component!!.className)
        assertEquals("topic/travel", item.getStringExtra("sid"))
        assertEquals("travel-1", item.getStringExtra("extra_current_item"))
    }

    @Test
    fun theSectionAsksTheAdServerAndAnAdGivenGetsAPageOfItsOwn() {
        signedIn.flint.addAd("""{"ad_type": "native", "impression_value": "imp-1",
            "item": {"type": "post", "id": "ad-1", "title": "Sleeper cabins for two", "sourceURL": "https://ads.example/sleeper"}}""")
        val section = openTravel()
        signedIn.settle { section.defaultGroups.orEmpty().any { group -> group.items.any { it.flintAd != null } } }
        assertTrue(signedIn.flint.received("query").any { it["section_id"] == listOf("topic/travel") })
        val groups = section.defaultGroups!!
        assertEquals(listOf("ad-1"), groups[1].items.map { it.id })
        assertTrue(groups[0].items.map { it.id }.containsAll(listOf("travel-1", "travel-2")))
    }
}
