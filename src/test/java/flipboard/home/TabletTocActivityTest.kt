/*
 * Checks the tablet table of contents: the cover page, a grid of the user's followed sections and
 * the tile options that change them. openToc switches to tablet qualifiers, builds the activity
 * and waits for three tiles; every other helper reads the grid it stores. Tests change the grid
 * through tile option menus, the search bar, the sort dialog and the adapter's drag callbacks, and
 * check both the tiles and the user's sections or the server.
 */
package flipboard.home

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.app.R
import flipboard.gui.drag.DragDropCallback
import flipboard.gui.personal.TocGridTile
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TabletTocActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Both fields are set by openToc, which every test calls before reading them.
     */
    private lateinit var toc: TabletTocActivity
    private lateinit var grid: RecyclerView

    private fun openToc() {
        // A tablet screen from here on; the app's core, made once in the test process, stays a phone's.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land")
        // Built after the qualifier change, so the activity takes the tablet layout.
        toc = Robolectric.buildActivity(TabletTocActivity::class.java).setup().get()
        grid = toc.findViewById(R.id.toc_recyclerview)
        // Three tiles are the followed sections. The cover stories section becomes the cover page
        // and gets no tile.
        signedIn.settle { tiles().size == 3 }
    }

    /**
     * Reads only the tile views laid out now. The !! checks fail if a tile has no section or
     * title.
     */
    private fun tiles(): List<String> = (0 until grid.childCount).map { (grid.getChildAt(it) as TocGridTile).section!!.title!! }

    /** Waits for the grid to show [titles], and checks it does. */
    private fun assertTiles(titles: List<String>) {
        // Waits and then asserts, so a failure reports the expected and actual titles.
        signedIn.settle { tiles() == titles }
        assertEquals(titles, tiles())
    }

    /** Picks the entry at [index] of the options menu of the tile at [position]. */
    private fun pickOption(position: Int, index: Int) {
        // The options button sits inside the tile at that position among the laid-out children.
        grid.getChildAt(position).findViewById<View>(R.id.toc_grid_tile_options).performClick()
        // The options menu is a popup window whose content is a list, which Robolectric keeps as
        // the latest popup.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        (popup.contentView as ListView).performItemClick(null, index, 0)
        // Runs what the pick posted, such as showing a dialog or moving a section.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theGridShowsTheFollowedSectionsAndAnUnfollowedOneLeavesItAndTheServer() {
        openToc()
        // The page before the grid is the cover: the lead story of the cover stories.
        val cover = toc.findViewById<TextView>(R.id.tablet_cover_page_title)
        signedIn.settle { cover.text.toString() == "Five things to read this morning" }
        assertEquals("Five things to read this morning", cover.text.toString())
        assertTiles(listOf("Technology", "Travel", "Daily Wire"))
        // The tile of a section whose lead item has no picture shows that item's title, once loaded.
        val headline = listOf("Why old phones slow down", "Daily Wire")
        // The third tile is Daily Wire, and it shows its lead item's title above the section name.
        signedIn.settle { texts(grid.getChildAt(2)) == headline }
        assertEquals(headline, texts(grid.getChildAt(2)))

        // Option 2 of the tile at position 1 is unfollow for Travel, which asks for confirmation
        // first.
        pickOption(1, 2)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("Unfollow?", "Travel will be removed from your sections.", "Cancel", "Unfollow"), texts(confirm.window!!.decorView))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTiles(listOf("Technology", "Daily Wire"))
        signedIn.settle { "topic/travel" !in signedIn.followedOnServer() }
        // The server keeps the two remaining follows in their order.
        assertEquals(listOf("topic/technology", "flipboard/source%2Fdailywire"), signedIn.followedOnServer())
    }

    @Test
    fun searchFiltersTheGridSortOrdersItAndReorderingMovesTheUsersSections() {
        openToc()
        val search = toc.findViewById<EditText>(R.id.toc_search_bar)
        // "tr" keeps only Travel, so the filter matches regardless of case: "Travel" holds "Tr"
        // and no other title holds "tr".
        search.setText("tr")
        assertTiles(listOf("Travel"))
        search.setText("")
        assertTiles(listOf("Technology", "Travel", "Daily Wire"))

        // The filter button opens the sort dialog, and sortBy picks a row from it.
        toc.findViewById<View>(R.id.toc_filter_button).performClick()
        sortBy("Alphabetical")
        assertTiles(listOf("Daily Wire", "Technology", "Travel"))
        // Reordering is for the user's own order only.
        assertEquals(false, (grid.adapter as DragDropCallback.Listener).canDrag(grid.findViewHolderForAdapterPosition(0)!!))
        toc.findViewById<View>(R.id.toc_filter_button).performClick()
        sortBy("My order")
        assertTiles(listOf("Technology", "Travel", "Daily Wire"))

        // Technology dragged onto Daily Wire, then moved back to the top.
        val drag = grid.adapter as DragDropCallback.Listener
        // The same holder is used for each drag step, as one finger drag would be.
        val from = grid.findViewHolderForAdapterPosition(0)!!
        drag.onItemDraggedOver(from, grid.findViewHolderForAdapterPosition(1)!!)
        drag.onItemDraggedOver(from, grid.findViewHolderForAdapterPosition(2)!!)
        // Dropping from position 0 at position 2 sends Technology to the end: Travel, Daily Wire,
        // Technology.
        drag.onItemDropped(0, from, 2, grid.findViewHolderForAdapterPosition(2)!!)
        assertTiles(listOf("Travel", "Daily Wire", "Technology"))
        // Option 0 of the tile at position 2, Technology, moves it back to the top.
        pickOption(2, 0)
        assertTiles(listOf("Technology", "Travel", "Daily Wire"))
        // The user's sections keep the cover stories first, and the tile moves appear after it in
        // the same order.
        assertEquals(listOf("auth/flipboard/coverstories", "topic/technology", "topic/travel", "flipboard/source%2Fdailywire"),
            FlipboardManager.instance.user.sections.map { it.remoteId })
    }

    private fun sortBy(option: String) {
        // findViewsWithText matches text views that contain the option. single() makes sure
        // exactly one row matches before it is clicked.
        val rows = ShadowDialog.getLatestDialog().window!!.decorView.let { root ->
            ArrayList<View>().also { root.findViewsWithText(it, option, View.FIND_VIEWS_WITH_TEXT) }
        }
        (rows.single() as CheckedTextView).performClick()
    }
}
