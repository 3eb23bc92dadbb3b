/*
 * Builds a RecyclerView in code and has MagazineGridView fill it. The user's boards are fetched on
 * IO, and on the main thread the results are kept only if they have a boardId. When the fetch
 * ends, the grid gets the user's magazines, contributor magazines and those boards, then scrolls
 * to the section-id argument. A tap on a magazine tile opens it through IntentUtil, and a tap on a
 * section tile launches it with navFrom.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.rx.ApiSubscriber
import flipboard.gui.section.grid.MagazineGridItem
import flipboard.gui.section.grid.MagazineGridView
import flipboard.model.TocSection
import flipboard.model.BoardsResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.IntentUtil

/**
 * The user's magazines, the ones they contribute to and their boards as a grid of tiles, scrolled
 * to the magazine in the section id argument; a tap opens the tile's magazine or board.
 */
class MagazineGridFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(inflater.context)
        // A missing argument, or a null passed to newInstance, becomes "magazine_grid".
        val navFrom = arguments?.getString(ARG_NAV_FROM) ?: "magazine_grid"
        val grid = MagazineGridView(recyclerView, true, true) {}
        grid.setListener(object : MagazineGridView.Listener {
            override fun onItemClick(magazineGridItem: MagazineGridItem) {
                when (magazineGridItem) {
                    is MagazineGridItem.MagazineItem -> IntentUtil.openMagazine(inflater.context, magazineGridItem.magazine, navFrom)
                    is MagazineGridItem.SectionItem -> SectionNavigator.fromSection(magazineGridItem.section).launchActivity(inflater.context, navFrom)
                }
            }
        })
        val user = FlipboardManager.instance.user
        // The grid keeps this empty list if the fetch fails or sends nothing, and then shows
        // magazines only.
        var boards = emptyList<TocSection>()
        FlipboardManager.instance.flapClient.fetchBoards()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { response: BoardsResponse -> boards = response.results.filter { !it.boardId.isNullOrEmpty() } }
                .doFinally {
                    grid.setMagazines(user.magazines, user.contributorMagazines, boards)
                    // Scrolling comes after setMagazines so the target tile already exists.
                    arguments?.getString(ARG_SECTION_ID)?.let { grid.scrollToMagazine(it) }
                }
                .subscribe(ApiSubscriber())
        return recyclerView
    }

    companion object {
        private const val ARG_SECTION_ID = "extra_section_id"
        private const val ARG_NAV_FROM = "extra_nav_from"

        /**
         * Both arguments may be null; a null section id means the grid is not scrolled.
         */
        @JvmStatic
        fun newInstance(sectionId: String?, navFrom: String?): MagazineGridFragment {
            val fragment = MagazineGridFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_SECTION_ID, sectionId)
                putString(ARG_NAV_FROM, navFrom)
            }
            return fragment
        }
    }
}
