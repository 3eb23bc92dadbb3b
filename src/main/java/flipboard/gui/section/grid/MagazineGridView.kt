/*
 * Fills a grid whose column count comes from resources, using three lists in a fixed order. The
 * user's magazines come first, followed by contributed magazines and boards when the constructor
 * flags allow them. setMagazines rebuilds the shared items list, which the adapter reads and
 * scrollToMagazine searches, and then reports the extra count. Each tile shows a title and image,
 * and a tap goes to the Listener set through setListener. While no listener is set, taps do
 * nothing.
 */
package flipboard.gui.section.grid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Lays the user's magazines, the magazines they contribute to and their boards out as a grid of
 * tiles in [recyclerView]. Each time the tiles change, [onExtraCountChanged] is told how many of
 * them are not the user's own magazines (contributed magazines plus boards).
 */
class MagazineGridView(
    private val recyclerView: RecyclerView,
    private val showContributorMagazines: Boolean,
    private val showBoards: Boolean,
    private val onExtraCountChanged: (Int) -> Unit
) {
    interface Listener {
        fun onItemClick(magazineGridItem: MagazineGridItem)
    }

    private val items = ArrayList<MagazineGridItem>()
    /**
     * Read at tap time rather than bind time, so a listener set after the tiles are bound still
     * receives their taps.
     */
    private var listener: Listener? = null
    private val adapter = GridAdapter()

    init {
        val columns = recyclerView.resources.getInteger(R.integer.magazine_grid_columns)
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, columns)
        recyclerView.adapter = adapter
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setMagazines(magazines: List<Magazine>, contributorMagazines: List<Magazine>, boards: List<TocSection>) {
        // The items are rebuilt from scratch on each call, and the order of the steps below is the
        // tile order in the grid.
        items.clear()
        magazines.mapTo(items) { MagazineGridItem.MagazineItem(it) }
        if (showContributorMagazines) {
            contributorMagazines.mapTo(items) { MagazineGridItem.MagazineItem(it) }
        }
        if (showBoards) {
            // Each board becomes a new Section wrapping its TocSection.
            boards.mapTo(items) { MagazineGridItem.SectionItem(Section(it)) }
        }
        adapter.notifyDataSetChanged()
        // Example: with 3 own magazines, 2 contributed and 4 boards and both flags set, there are
        // 9 tiles and 6 is reported; with both flags off, 0 is reported.
        onExtraCountChanged(items.size - magazines.size)
    }

    /**
     * Scrolls to the tile of the magazine with [magazineId]; nothing happens when it is not shown.
     */
    fun scrollToMagazine(magazineId: String) {
        // Matches by remoteId across both kinds of tile, so a board with that id is found too, and
        // the first match wins.
        val index = items.indexOfFirst { it.remoteId == magazineId }
        if (index >= 0) {
            // Jumps straight to the tile, unlike the animated scrollToTop.
            recyclerView.scrollToPosition(index)
        }
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    private inner class GridAdapter : RecyclerView.Adapter<TileHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileHolder {
            return TileHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_item, parent, false))
        }

        override fun onBindViewHolder(holder: TileHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size
    }

    private inner class TileHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.magazine_grid_item_image)
        private val titleView: TextView = view.findViewById(R.id.magazine_grid_item_title)

        fun bind(item: MagazineGridItem) {
            titleView.text = item.title
            // Clears the recycled tile's previous picture before the new load starts.
            imageView.setImageDrawable(null)
            val request = ImageLoader.with(itemView.context)
            // The sealed class makes this when cover every case: magazines load their image, and
            // boards load their section's imageUrl.
            when (item) {
                is MagazineGridItem.MagazineItem -> request.load(item.magazine.image).into(imageView)
                is MagazineGridItem.SectionItem -> request.load(item.section.imageUrl).into(imageView)
            }
            itemView.setOnClickListener { listener?.onItemClick(item) }
        }
    }
}
