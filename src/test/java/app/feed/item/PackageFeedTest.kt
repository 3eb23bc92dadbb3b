/*
 * Drives the package feed of a section screen end to end under Robolectric, with the seeded user
 * signed in against the test servers. Each test opens a section as a tap would, finds the screen's
 * RecyclerView, and lays it out at a fixed size so the adapter binds rows, then checks items,
 * holders and shown texts. openWeekend and openSection fill the screen and list fields that every
 * helper reads, so one of them must run before holderAt, indexOf or layOut. All waits go through
 * signedIn.settle, which idles the main looper until a condition holds or two hundred tries pass,
 * and then returns without failing, so a wait that never ends shows up as a later failed
 * assertion.
 */
package app.feed.item

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.audioPlayer
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PackageFeedTest {
    @get:Rule
    val signedIn = SignedInRule()

    @Before
    fun packageLayoutOn() {
        // The rule's fresh install has just cleared every setting, so this must be written here,
        // after it; commit writes synchronously, so the section screen reads the value when it
        // opens.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("force_ngl", true).commit()
    }

    private lateinit var screen: SectionActivity
    private lateinit var list: RecyclerView
    /**
     * Casts on every read and throws until list holds the screen's list, so it is only usable
     * after openWeekend or openSection.
     */
    private val adapter get() = list.adapter as PackageFeedAdapter

    /** Opens the Weekend section as a tap on a link to it does, and waits for all its items. */
    private fun openWeekend() {
        // The navigator starts SectionActivity from this plain activity, and Robolectric records
        // that intent instead of starting anything.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.fromSectionId("topic/weekend").launch(from, "toc")
        // nextStartedActivity takes the recorded intent, so the screen is built exactly as the
        // navigator asked.
        screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // The list exists only once the screen's content is inflated, so the search repeats; the
        // let stores the list as a side effect and the null check ends the wait.
        signedIn.settle { findList(screen.window.decorView)?.let { list = it } != null }
        // Rows are bound only for laid-out space, so each try lays the list out again before it
        // checks; a FranchiseSeeMoreItem is taken as the sign that the rest of the feed is in.
        signedIn.settle {
            layOut()
            adapter.itemsCopy.any { it is FranchiseSeeMoreItem }
        }
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView found, or null when
     * the tree has none.
     */
    private fun findList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    /** Lays the list out tall enough to hold every row, as if the reader scrolled through it. */
    private fun layOut(height: Int = 40000) {
        // Both specs are EXACTLY, so the list takes 1080 by height whatever its content; at the
        // default 40000 every row fits and is bound, while a smaller height such as 800 binds only
        // the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, height)
    }

    /**
     * Returns null for a row that is not laid out, and the cast then throws, so after the items
     * change, layOut must run again before this.
     */
    private fun holderAt(index: Int): PackageViewHolder = list.findViewHolderForAdapterPosition(index) as PackageViewHolder

    private fun indexOf(itemId: String) = adapter.indexOfItem(itemId)

    /**
     * Matches a TextView whose whole text equals text; partial matches are skipped, and the first
     * match in depth-first order wins.
     */
    private fun withText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the entry [text] of the item menu (or of the sheet it leads to) showing now. */
    private fun tapInSheet(text: String) {
        // Looks in the latest dialog only; when the matching TextView has no click listener, the
        // click goes two levels up, to the row that holds it.
        val row = withText(ShadowDialog.getLatestDialog().window!!.decorView, text) ?: throw AssertionError("no \"$text\" in the sheet")
        (if (row.hasOnClickListeners()) row else row.parent.parent as View).performClick()
    }

    @Test
    fun theSectionShowsEachKindOfItemInItsOwnRow() {
        openWeekend()
        // Holder class names for every position; this works only because openWeekend laid the list
        // out tall enough to bind all rows.
        val rows = (0 until adapter.itemCount).map { holderAt(it)::class.java.simpleName }
        assertTrue(rows.toString(), rows.containsAll(listOf("IntroItemViewHolder", "StatusItemViewHolder", "PostViewHolder",
                "ImageItemViewHolder", "PackageGroupHeaderHolder", "SeeMoreViewHolder", "DividerViewHolder")))
        // The sponsored section opens with its sponsor.
        assertEquals("SponsorHeaderViewHolder", rows.first())
        // The items are checked by their own classes too, apart from the holders that show them.
        val kinds = adapter.itemsCopy.map { it::class.java.simpleName }
        assertTrue(kinds.toString(), kinds.containsAll(listOf("IntroItem", "PackageStatusItem", "ImagePackageItem",
                "AlbumPackageItem", "AudioPackageItem", "GroupHeaderItem", "PostPackageItem", "FranchiseSeeMoreItem")))
        // texts keeps only shown, non-blank TextViews, so hidden views cannot satisfy these
        // checks.
        val shown = texts(list)
        assertTrue(shown.toString(), shown.containsAll(listOf("Canal Boat Holidays", "Our picks for a slow weekend.", "Best on a Sunday morning.",
                "A walk along the old canal", "Sunrise over the fields", "Three short trips", "Put the phone away for an hour.")))
        // The numbered group numbers its stories.
        assertTrue(shown.toString(), shown.any { it.startsWith("1. ") && it.endsWith("By train to the coast") })
    }

    @Test
    fun theSponsoredTopicTheServerMarksDarkOpensInThePackageFeedReadableOnItsDarkBackground() {
        // The build's own setting: nobody is in the package layout for every section.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("force_ngl", false).commit()
        // With the setting off, the sponsor header below is the proof that the section's own
        // marking opened the package feed.
        openWeekend()
        val name = holderAt(0).itemView.findViewById<TextView>(R.id.package_sponsor_header_name)
        assertEquals("Canal Boat Holidays", name.text.toString())
        assertTrue("A walk along the old canal" in texts(list))
        // Walks up from the name through its parents and takes the first ColorDrawable background,
        // the colour drawn behind the text; firstNotNullOf throws when no parent has one.
        val behind = generateSequence<View>(name) { it.parent as? View }.firstNotNullOf { it.background as? ColorDrawable }.color
        // 4.5:1 is the WCAG AA minimum contrast for normal-size text.
        assertTrue(ColorUtils.calculateContrast(name.currentTextColor, behind) >= 4.5)
    }

    @Test
    fun aStoryShownLessOfFromItsMenuShowsTheHiddenRowUntilUndone() {
        openWeekend()
        // The reader takes longer than the pull-to-refresh hint stays: it has gone before the
        // undo bar comes, so that bar does not wait, held by nobody, behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Idling moved the clock on and ran delayed work, so the rows are laid out again before a
        // holder is read.
        layOut()
        // The same index is read after hiding and after undo, because the hidden row takes the
        // story's place instead of removing it.
        val row = indexOf("weekend-2")
        holderAt(row).itemView.findViewById<View>(R.id.package_item_action_bar_overflow).performClick()
        // The first tap opens a sheet, and "Done" on that sheet sends the choice.
        tapInSheet("Show less like this")
        tapInSheet("Done")
        // The swap comes asynchronously, so the wait ends when the story's index holds a
        // HiddenItem.
        signedIn.settle { adapter.itemsCopy[row] is HiddenItem }
        layOut()
        // The holder at row was bound to the story before the swap, so the list is laid out again
        // first.
        assertEquals("You will see less of this.", holderAt(row).itemView.findViewById<TextView>(R.id.package_hidden_item_message).text.toString())

        lateinit var undo: View
        // The snackbar's action view exists only once the bar shows; it is looked up by Material's
        // id and kept in undo for the click below.
        signedIn.settle { screen.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.let { undo = it } != null }
        undo.performClick()
        layOut()
        // Undo puts the story back at the same index as an ImagePackageItem, and its title shows
        // again after layout.
        assertTrue(adapter.itemsCopy[row] is ImagePackageItem)
        assertTrue("Sunrise over the fields" in texts(list))
    }

    @Test
    fun aFollowedTopicShowsItsTitleInTheTopBarAndHeaderAndTheBarUnfollowsIt() {
        // findSectionById looks among the user's sections, so the travel topic must be one the
        // seeded user follows; the !! fails the test otherwise.
        openSection(FlipboardManager.instance.user.findSectionById("topic/travel")!!)
        val bar = findBar(screen.window.decorView)!!
        assertEquals("Travel", bar.findViewById<TextView>(R.id.header_title).text.toString())
        // The list of a topic starts with the topic's header.
        assertTrue(adapter.itemsCopy.first() is TopicHeaderItem)
        assertEquals("Travel", holderAt(0).itemView.findViewById<TextView>(R.id.feed_header_topic_title).text.toString())
        // A topic is not the reader's to flip into.
        assertEquals(View.GONE, bar.flipComposeButton.visibility)
        assertEquals("Unfollow", bar.followButton.text.toString())
        // The button's label changes on the spot, while the server sees the unfollow later, so
        // followedOnServer is polled; each try makes a blocking table-of-contents request.
        bar.followButton.performClick()
        assertEquals("Follow", bar.followButton.text.toString())
        signedIn.settle { "topic/travel" !in signedIn.followedOnServer() }
    }

    @Test
    fun anAuthorsProfileStartsWithTheirHeader() {
        // The section is built directly instead of taken from the user's sections, so the profile
        // does not have to be followed.
        openSection(Section("flipboard/user%2F1002", "profile", "Eddie Editor", "flipboard", null, false))
        assertTrue(adapter.itemsCopy.first() is ProfileHeaderItem)
        assertTrue("Eddie Editor" in texts(holderAt(0).itemView))
    }

    @Test
    fun coverStoriesOpenWithTheirFirstThreeStoriesAsOneCarouselRow() {
        openSection(FlipboardManager.instance.user.findSectionById("auth/flipboard/coverstories")!!)
        assertTrue(adapter.itemsCopy.first() is CarouselCoverItem)
        // The three titles must all sit in the row at position 0, which proves they are shown as
        // one row.
        assertTrue(texts(holderAt(0).itemView).containsAll(listOf("Five things to read this morning",
                "A pocket computer that folds twice", "Night trains are back")))
    }

    /** Opens [section] as a tap on it does and waits for its first stories. */
    private fun openSection(section: Section) {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.fromSection(section).launch(from, "toc")
        screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        signedIn.settle { findList(screen.window.decorView)?.let { list = it } != null }
        // Waits only for the first story item, not the whole feed as openWeekend does, then lays
        // out once; a test that changes the items must lay out again.
        signedIn.settle { adapter.itemsCopy.any { it is ValidItemPackageItem<*> } }
        layOut()
    }

    /**
     * Same depth-first search as findList, for the screen's ActionBarView.
     */
    private fun findBar(view: View): ActionBarView? = when (view) {
        is ActionBarView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findBar(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun anAdFromTheAdServerIsPlacedAmongTheStoriesAndReportsItsImpressionAndClick() {
        // Queued before the section opens so the section's first ad query can get it; the
        // impression and click values are what the reports below are matched on, and the referred
        // post supplies the title and advertiser shown in the row.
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
        // indexOfFirst gives -1 when no ad arrived within the wait, and holderAt then throws.
        val row = adapter.itemsCopy.indexOfFirst { it is NativeAdItem }
        val adRow = holderAt(row)
        assertTrue(adRow is ConstructedNativeAdViewHolder)
        assertTrue(texts(adRow.itemView).toString(), texts(adRow.itemView).containsAll(listOf("Sponsored by Camp Co", "Tents for two")))
        // Each impression maps a field to a list of values, so the match is on a one-element list
        // holding this ad's value.
        signedIn.settle { signedIn.flint.impressions.any { it["impression_value"] == listOf("imp-weekend") } }
        adRow.itemView.performClick()
        signedIn.settle { signedIn.flint.clicks.isNotEmpty() }
    }

    @Test
    fun withNoAdFromTheAdServerTheListShowsItsStoriesAlone() {
        // The ad server is made once per process and shared by all tests, so its query count is
        // read first; a rise after the section opens shows that this section's query reached it.
        val queries = signedIn.flint.received("query").size
        openWeekend()
        signedIn.settle { signedIn.flint.received("query").size > queries }
        layOut()
        assertTrue(adapter.itemsCopy.none { it is AdItem<*> })
    }

    @Test
    fun aRowShownAgainForAnotherStoryFollowsThatStoryAndNoLongerTheAudio() {
        openWeekend()
        // The audio story's index, whose holder is reused below.
        val audioRow = indexOf("weekend-4")
        val audio = (adapter.itemsCopy[audioRow] as ValidItemPackageItem<*>).item.legacyItem as FeedItem
        // Registers the audio URL with Robolectric's media player, with a 6000 ms duration and no
        // preparation delay, so that playback of it can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.h264URL), ShadowMediaPlayer.MediaInfo(6000, 0))
        // The first post row whose view type equals the audio row's, so the audio holder can take
        // it as recycling would; first throws if no such row exists.
        val storyRow = (0 until adapter.itemCount).first { adapter.itemsCopy[it] is PostPackageItem && adapter.getItemViewType(it) == adapter.getItemViewType(audioRow) }
        val story = (adapter.itemsCopy[storyRow] as ValidItemPackageItem<*>).item.legacyItem as FeedItem
        // The audio row's holder, still on screen, is bound to the story.
        val holder = holderAt(audioRow)
        // Binding directly mimics recycling while the holder stays on screen.
        adapter.onBindViewHolder(holder, storyRow)
        // Playback of the audio item starts and stops after the rebinding; the holder, now showing
        // the story, must not follow it.
        FlipboardManager.instance.audioPlayer.togglePlayback("weekend-4", audio.h264URL)
        FlipboardManager.instance.audioPlayer.stop()
        story.itemForFlipboardLike.setLiked(true)
        val like = holder.itemView.findViewById<ImageView>(R.id.package_item_action_bar_like)
        // The drawables are separate instances, so the bitmaps are compared pixel for pixel with
        // sameAs.
        assertTrue((like.drawable as BitmapDrawable).bitmap.sameAs((screen.getDrawable(R.drawable.ic_like_filled) as BitmapDrawable).bitmap))
    }

    @Test
    fun aCuratedFeedKeepsTheStoryThatEndsItsCarouselCandidates() {
        openSection(FlipboardManager.instance.user.findSectionById("auth/flipboard/coverstories")!!)
        // Empties the cover feed so only the two items inserted next are in the list.
        adapter.clear()
        adapter.insertItem(FeedItem("post").apply { id = "lone-1"; title = "A lone story" }.toValidItem()!!)
        // A franchise group with one story follows the lone story; both the lone story and the
        // grouped story must still be in the list.
        adapter.insertItem(FeedItem("group").apply {
            id = "group-1"; groupType = "franchise"; title = "Picked for you"
            items = listOf(FeedItem("post").apply { id = "group-1-1"; title = "A grouped story" })
        }.toValidItem()!!)
        // The checks below read the list after flushPending.
        adapter.flushPending()
        assertTrue(indexOf("lone-1") >= 0)
        assertTrue(adapter.itemsCopy.toString(), indexOf("group-1-1") >= 0)
    }
}
