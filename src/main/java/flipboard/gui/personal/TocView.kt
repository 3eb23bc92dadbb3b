/*
 * Shows the user's sections as a grid page, with a search field and a filter or sort sheet above
 * it, and keeps the tiles' contents fresh. The full section list is stored in sections, and
 * applyFilter derives visibleSections from it, then pushes the change to TocAdapter through a
 * DiffUtil pass. Filter, sort and query state is read from and written back to the supplied
 * TocModel, so that state outlives this view. Changes from the user's event bus rebuild the list,
 * and scrolling or layout triggers refreshVisibleSections, which reloads stale sections near the
 * visible range. Dragging, move-to-top and unfollow act on the user's list, and the grid is
 * rebuilt from the SectionsChanged event that follows.
 */
package flipboard.gui.personal

import android.annotation.SuppressLint
import android.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ContentPage
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FirstRowOffsetDecoration
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.PopupActionMenu
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import flipboard.gui.drag.DragDropCallback
import flipboard.gui.lazyColor
import flipboard.gui.lazyDimen
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.service.SectionsChanged
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolkit.createColorFilter
import flipboard.toolbox.Joiner
import flipboard.toolkit.getDrawableCompat
import flipboard.toolkit.hideKeyboard
import flipboard.toolbox.observeOnMain
import flipboard.util.ActionSheet
import flipboard.util.Logger
import flipboard.util.bindToView
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Table-of-contents page for the user's sections. It wires the search bar, the filter sheet,
 * drag-and-drop reordering, scroll-driven header hiding and lazy section refreshing around a
 * single grid RecyclerView.
 */
class TocView constructor(
    private val activity: FlipboardActivity,
    private val model: TocModel,
    private val hasHeader: Boolean,
    private val isBriefing: Boolean,
    private val overflowListener: ((View) -> Unit)? = null,
    private val draggingListener: ((Boolean) -> Unit)? = null,
    private val hasHeaderItem: Boolean = false,
    private val refreshReason: Int = 3
) : ContentPage {
    /**
     * Height the filter bar can slide up by; it is also the extra top offset given to the first
     * grid row.
     */
    private val filterBarHeight by activity.lazyDimen(R.dimen.toc_filter_bar_height)
    private val grayMedium by activity.lazyColor(R.color.gray_medium)
    private val brandRed by activity.lazyColor(R.color.brand_red)
    /**
     * Integer division of the screen width by the minimum tile width, so a 1080 px screen with a
     * 300 px minimum gives 3 columns.
     */
    private val columnCount = activity.resources.displayMetrics.widthPixels / activity.resources.getDimensionPixelSize(R.dimen.tile_min_width)

    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(
            if (hasHeader) R.layout.toc_with_header else R.layout.toc, null)

    private val filterBarContainer = contentView.findViewById<View>(R.id.toc_filter_bar_container)
    private val searchBar = contentView.findViewById<EditText>(R.id.toc_search_bar)
    private val filterButton = contentView.findViewById<FLChameleonImageView>(R.id.toc_filter_button)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.toc_recyclerview)
    private val contentFrame = contentView.findViewById<FrameLayout>(R.id.toc_frame_layout)
    private val adapter = TocAdapter()
    private val layoutManager = GridLayoutManager(activity, columnCount, GridLayoutManager.VERTICAL, false)
    /**
     * Current vertical offset of the filter bar, kept between minus filterBarHeight and 0 by
     * onScrolled.
     */
    private var headerTranslation = 0f
    /**
     * Every section shown by this page, in the user's order, minus a leading header section when
     * hasHeaderItem is false.
     */
    private val sections = ArrayList<Section>()
    /**
     * The subset of sections that passes the current filter, query and sort; the adapter reads
     * positions from this list only.
     */
    private val visibleSections = ArrayList<Section>()
    /**
     * Source tag passed when a tile opens a section and when a section is unfollowed.
     */
    private val usageSource = if (isBriefing) "briefing_toc" else "toc"
    private val logger = Logger.create("toc")

    init {
        if (hasHeader) {
            val refreshButton = contentView.findViewById<View>(R.id.toc_refresh_button)
            // For a briefing whose user has freshly picked sections, the manual refresh button is
            // hidden; refreshVisibleSections also returns early in that state.
            if (isBriefing && FlipboardManager.instance.user.hasFreshlyPickedSections()) {
                refreshButton.visibility = View.GONE
            } else {
                refreshButton.setOnClickListener { refreshAllSections() }
            }
            if (overflowListener != null) {
                val overflow = contentView.findViewById<View>(R.id.toc_overflow_button)
                overflow.visibility = View.VISIBLE
                overflow.setOnClickListener(overflowListener)
            }
        }

        val icon = activity.getDrawableCompat(R.drawable.search)
        icon.setColorFilter(activity.createColorFilter(R.color.gray_medium))
        icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
        searchBar.setCompoundDrawables(icon, null, null, null)
        // Re-filters 500 ms after the last text change, so fast typing causes one filter pass
        // rather than one per keystroke, and jumps back to the top of the results.
        RxTextView.textChanges(searchBar)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext { query ->
                    applyFilter(model.getFilterType(), query, model.getSortOrder(), scrollToTop = true, renderUnchanged = false)
                }
                .subscribe()
        // Focus the search bar as soon as it is touched.
        searchBar.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_DOWN) {
                searchBar.requestFocus()
            }
            // Returning false lets the EditText handle the touch itself as usual.
            false
        }

        if (isBriefing) {
            // Briefings offer no filter or sort sheet, so their tiles stay in the user's order
            // unless a query is typed.
            filterButton.visibility = View.GONE
        } else {
            // Each entry changes only one setting and passes the model's current values for the
            // others. The checkmarks reflect the model state at the moment the sheet opens.
            filterButton.setOnClickListener {
                val filterActionSheet = ActionSheet.create(activity)
                filterActionSheet.addItem(R.string.sort_toc_tiles_by_my_order,
                        checked =  model.getSortOrder() == SortOrder.USER_DEFINED,
                        listener = { applyFilter(model.getFilterType(), model.getQuery(), SortOrder.USER_DEFINED, scrollToTop = true, renderUnchanged = false) })
                filterActionSheet.addItem(R.string.sort_toc_tiles_alphabetical,
                        checked = model.getSortOrder() == SortOrder.ALPHABETICAL,
                        listener = { applyFilter(model.getFilterType(), model.getQuery(), SortOrder.ALPHABETICAL, scrollToTop = true, renderUnchanged = false) })
                filterActionSheet.addDivider()
                filterActionSheet.addItem(R.string.all_tiles,
                        checked = model.getFilterType() == FilterType.ALL,
                        listener = { applyFilter(FilterType.ALL, model.getQuery(), model.getSortOrder(), scrollToTop = true, renderUnchanged = false) })
                filterActionSheet.addItem(R.string.sort_toc_tiles_by_just_people,
                        checked = model.getFilterType() == FilterType.PROFILES,
                        listener = { applyFilter(FilterType.PROFILES, model.getQuery(), model.getSortOrder(), scrollToTop = true, renderUnchanged = false) })
                filterActionSheet.addItem(R.string.sort_toc_tiles_by_just_magazines,
                        checked = model.getFilterType() == FilterType.MAGAZINES,
                        listener = { applyFilter(FilterType.MAGAZINES, model.getQuery(), model.getSortOrder(), scrollToTop = true, renderUnchanged = false) })
                filterActionSheet.addItem(R.string.sort_toc_tiles_by_social_sources,
                        checked = model.getFilterType() == FilterType.SOCIAL_SOURCES,
                        listener = { applyFilter(FilterType.SOCIAL_SOURCES, model.getQuery(), model.getSortOrder(), scrollToTop = true, renderUnchanged = false) })
                filterActionSheet.show()
            }
        }
        recyclerView.layoutManager = layoutManager
        // Pushes the first row down by the filter bar height, so the bar overlays empty space
        // rather than tiles.
        recyclerView.addItemDecoration(FirstRowOffsetDecoration(columnCount, filterBarHeight))

        recyclerView.addItemDecoration(GridSpacingDecoration(activity, columnCount))

        // Drag events are sent to the adapter, which implements DragDropCallback.Listener and
        // decides through canDrag which tiles may move.
        ItemTouchHelper(DragDropCallback(
                adapter,
                layoutManager,
                true
        )).attachToRecyclerView(recyclerView)

        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // recyclerView.scrollState starts as 0
            private var lastState = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Refreshes once scrolling settles, rather than for every frame of a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshVisibleSections(refreshAll = false)
                }
                // Hides the keyboard only on the change from idle to dragging or settling, not on
                // every state change.
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    activity.hideKeyboard()
                }
                lastState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dx == 0 && dy == 0) {
                    // Layout changed without scrolling; refresh what is visible now.
                    refreshVisibleSections(refreshAll = false)
                }
                // Slides the filter bar by the scroll delta within its height. With a height of
                // 120 and an offset of -50, scrolling down by 100 gives -150, which is clamped to
                // -120, and scrolling up by 30 gives -20.
                val newTranslation = (headerTranslation - dy).coerceIn(-filterBarHeight.toFloat(), 0f)
                headerTranslation = newTranslation
                filterBarContainer.translationY = newTranslation
            }
        })
        // Fills the grid at once from the current user, without waiting for a bus event.
        updateSectionList(FlipboardManager.instance.user.sections, renderUnchanged = false)

        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) = Unit
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on each attach. sample(300 ms) emits at most the
                // latest SectionsChanged per window, so a burst of changes causes one rebuild.
                User.eventBus.events()
                        .filter { it is SectionsChanged }
                        .bindToView(v)
                        .sample(300, TimeUnit.MILLISECONDS)
                        .observeOnMain()
                        .doOnNext { sectionsChanged ->
                            sectionsChanged as SectionsChanged
                            // contentsChanged becomes renderUnchanged, so when section contents
                            // changed, tiles that kept their place are rebound too.
                            updateSectionList(sectionsChanged.user.sections, sectionsChanged.contentsChanged)
                            refreshVisibleSections(refreshAll = false)
                        }
                        .subscribe()
            }
        })
    }

    override fun getView(): View = contentView

    /**
     * Setting lastUpdated to 0 makes every section look older than the ten-minute threshold.
     * Sections in and near the visible range are reloaded now, and the rest are reloaded when
     * scrolled into view.
     */
    fun refreshAllSections() {
        FlipboardManager.instance.user.sections.forEach { it.lastUpdated = 0 }
        refreshVisibleSections(refreshAll = true)
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    /**
     * Logs entry to the page. On a briefing, it also shows the rearrange hint once, one second
     * later, for 6000 ms, then sets the preference flag so the hint never appears again.
     */
    override fun trackNavigation(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).apply {
            set(UsageEvent.CommonEventData.type, "all")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        if (isBriefing && !GlobalPrefs.getGlobalSharedPrefs().getBoolean("has_show_rearrange_hint", false)) {
            Observable.timer(1, TimeUnit.SECONDS)
                    .observeOnMain()
                    .doOnNext {
                        Snackbar.make(contentFrame, R.string.toc_rearrange_hint, 6000).show()

                        GlobalPrefs.getGlobalSharedPrefs().edit {
                            putBoolean("has_show_rearrange_hint", true)
                        }
                    }
                    .bindToView(contentFrame)
                    .subscribe()
        }
    }

    /**
     * Replaces the full list and re-runs the current filter, keeping the scroll position. The list
     * is copied, so the caller's list is never changed here.
     */
    private fun updateSectionList(newList: List<Section>, renderUnchanged: Boolean) {
        val list = ArrayList(newList)
        // Drop the header section unless this view shows a header item
        val firstSection = list.firstOrNull()
        // Only a header section in the first slot is removed; one found later in the list stays.
        if (!hasHeaderItem && firstSection != null && firstSection.isHeaderSection()) {
            list.removeAt(0)
        }

        sections.clear()
        sections.addAll(list)
        applyFilter(model.getFilterType(), model.getQuery(), model.getSortOrder(), scrollToTop = false, renderUnchanged = renderUnchanged)
    }

    /**
     * Rebuilds visibleSections from sections, diffs it against the previous contents to animate
     * the grid, then stores the settings in the model. The model is written after the diff, so
     * during the diff it still holds the previous settings.
     */
    private fun applyFilter(filterType: FilterType, query: CharSequence, sortOrder: SortOrder, scrollToTop: Boolean, renderUnchanged: Boolean) {
        // A snapshot is taken before clearing, because DiffUtil needs the old contents to compute
        // moves, inserts and removals.
        val old = visibleSections.toList()

        visibleSections.clear()
        // Unfiltered means the default filter, an empty or blank query and the user's own order.
        // Only then do the visible positions match positions in sections, which drag reordering
        // relies on.
        val isUnfiltered = filterType == FilterType.ALL && query.isBlank() && sortOrder == SortOrder.USER_DEFINED

        if (isUnfiltered) {
            visibleSections.addAll(sections)
        } else {
            var s = sections.asSequence()
            if (filterType != FilterType.ALL) {
                s = s.filter { classifySection(it) == filterType }
            }
            if (query.isNotBlank()) {
                // Case-insensitive substring match on the title; a section with no title never
                // matches a non-blank query.
                s = s.filter { it.title?.contains(query, ignoreCase = true) ?: false }
            }
            if (sortOrder == SortOrder.ALPHABETICAL) {
                // Kotlin's sortedBy puts sections with a null title first.
                s = s.sortedBy { it.title }
            }
            visibleSections.addAll(s)
        }

        DiffUtil.calculateDiff(SectionDiffCallback(old, visibleSections, renderUnchanged = renderUnchanged))
                .dispatchUpdatesTo(adapter)

        if (scrollToTop) {
            recyclerView.scrollToPosition(0)
            headerTranslation = 0f
            filterBarContainer.translationY = 0f
        }
        model.setUnfiltered(isUnfiltered)
        model.setFilterType(filterType)
        model.setQuery(query)
        model.setSortOrder(sortOrder)

        // The button turns red when the filter or the sort differs from the default; a search
        // query alone leaves it gray.
        filterButton.setDefaultColor(if (filterType != FilterType.ALL || sortOrder != SortOrder.USER_DEFINED) brandRed else grayMedium)
    }

    override fun onExit() {}

    /**
     * Binds visibleSections to grid tiles and handles drag-and-drop. It mutates the enclosing
     * view's lists directly, so it only works as an inner class of TocView.
     */
    private inner class TocAdapter : RecyclerView.Adapter<TocAdapter.TocGridTileHolder>(), DragDropCallback.Listener {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TocGridTileHolder {
            return TocGridTileHolder(parent)
        }

        override fun onBindViewHolder(holder: TocGridTileHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int = visibleSections.size

        /**
         * Called on each hover step during a drag. The same from and to indices are applied to
         * both lists, which assumes the two lists line up position for position. The user's own
         * list is not touched until the drop.
         */
        override fun onItemDraggedOver(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = hoverOverViewHolder.adapterPosition

            sections.add(toPosition, sections.removeAt(fromPosition))
            visibleSections.add(toPosition, visibleSections.removeAt(fromPosition))

            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * Writes the final move to the user once the drop lands on a different position. When
         * hasHeaderItem is false, the hidden header section sits in front of these positions in
         * the user's list, so both indices are shifted by one. For example, moving tile 0 to tile
         * 2 becomes a move from 1 to 3.
         */
        override fun onItemDropped(draggedItemPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (draggedItemPosition != dropPosition) {
                val from = if (hasHeaderItem) draggedItemPosition else (draggedItemPosition + 1)
                val to = if (hasHeaderItem) dropPosition else (dropPosition + 1)
                FlipboardManager.instance.user.moveSection(from, to, false)
            }
        }

        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            // With a header item in the grid, the tile at position 0 can never be dragged.
            return model.canRearrange() && (!hasHeaderItem || viewHolder.adapterPosition > 0)
        }

        override fun onDragStateChanged(state: Int) {
            // Reports true while a drag or swipe is active and false once the helper returns to
            // idle.
            draggingListener?.invoke(state != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        /**
         * Holder for one grid tile. The click handler is set once, but bind resets the section,
         * placeholder and options button on every rebind.
         */
        inner class TocGridTileHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.toc_grid_tile, parent, false)) {
            private val tile = itemView as TocGridTile
            private val optionsButton = tile.findViewById<View>(R.id.toc_grid_tile_options)

            /**
             * Placeholder colors cycle by position. Position 6, for example, uses index 6 % 4 = 2,
             * which is the third color.
             */
            private val placeholderIds = intArrayOf(
                    R.color.toc_tile_placeholder_1,
                    R.color.toc_tile_placeholder_2,
                    R.color.toc_tile_placeholder_3,
                    R.color.toc_tile_placeholder_4)

            init {
                tile.setOnClickListener {
                    tile.section?.let {
                        SectionNavigator.fromSection(it).launch(activity, usageSource)
                    }
                }
            }

            /**
             * The image is cleared first, so a recycled tile never shows the previous section's
             * picture while the new one loads.
             */
            fun bind(position: Int) {
                tile.imageView.clear()
                tile.placeholderResId = placeholderIds[position % placeholderIds.size]
                val section = visibleSections[position]
                tile.section = section
                optionsButton.setOnClickListener {
                    showOptionsMenu(section, it)
                }
                // Header sections get no options button.
                optionsButton.visibility = if (section.isHeaderSection()) View.GONE else View.VISIBLE
            }

            /**
             * Builds the tile's popup menu. Move-to-top is offered only for tiles after the first
             * movable slot, and unfollow is enabled only while more than tocStartingOffset
             * sections remain.
             */
            fun showOptionsMenu(section: Section, anchor: View) {
                val menu = PopupActionMenu(activity, anchor)
                // Index of the first movable tile, counted from the user's list: 1 skips the
                // hidden header, and 2 skips a header shown as position 0.
                val tocStartingOffset = if (hasHeaderItem) 2 else 1
                if (model.canRearrange() && adapterPosition >= tocStartingOffset) {
                    menu.addItem(R.string.action_sheet_move_to_top) {
                        // Converts the adapter position to the user's list index in the same way
                        // as onItemDropped, then moves the section to index 1, just after the
                        // header.
                        val from = if (hasHeaderItem) adapterPosition else (adapterPosition + 1)
                        FlipboardManager.instance.user.moveSection(from, 1, false)
                    }
                }

                if (!isBriefing) {
                    SectionActions.Menu.addItems(
                            menu,
                            activity,
                            section,
                            UsageEvent.MethodEventData.overflow_menu,
                            "toc",
                            false
                    )
                }
                // Without a header item, at least two sections must exist for unfollow to be
                // enabled. With one, at least three must exist, so the last ordinary section
                // cannot be removed from this menu.
                var showRemoveSection = sections.size > tocStartingOffset
                menu.addItem(R.string.unfollow_button, showRemoveSection, UnfollowConfirmAction(section))
                menu.show()
            }

            /**
             * Menu action that asks for confirmation before unfollowing. The section is captured
             * when the menu is built, so the prompt names the tile that was tapped.
             */
            inner class UnfollowConfirmAction(private val section: Section) : () -> Unit {
                override fun invoke() {
                    ConfirmDialog().apply {
                        setTitleRes(R.string.remove_subscription_alert_title)
                        setMessage(Joiner.format(this@TocView.activity.getString(R.string.remove_subscription_alert_message), section.title))
                        setPositiveButton(R.string.unfollow_button)
                        setNegativeButton(R.string.cancel_button)
                        setDialogListener(UnfollowDialogListener())
                        show(this@TocView.activity, "unfollow_confirmation")
                    }
                }

                inner class UnfollowDialogListener : DialogDismissListener {
                    override fun onPositiveButtonClicked(dialog: DialogFragment) {
                        // Unfollows only after the positive button; cancelling or dismissing the
                        // dialog changes nothing.
                        FlipboardManager.instance.user.unfollowSection(section, true, usageSource, null, null)
                    }
                }
            }
        }
    }

    /**
     * Matches tiles by remoteId. When renderUnchanged is true, every kept tile is reported as
     * changed, so DiffUtil rebinds it while still animating moves.
     */
    private class SectionDiffCallback(
            private val oldList: List<Section>,
            private val newList: List<Section>,
            private val renderUnchanged: Boolean
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // getOrNull returns null for an index out of range, so such a position only matches
            // one whose remoteId is also null.
            return oldList.getOrNull(oldItemPosition)?.remoteId == newList.getOrNull(newItemPosition)?.remoteId
        }

        /**
         * The contents count as unchanged only for the same item and only when no forced re-render
         * was asked for.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return !renderUnchanged && areItemsTheSame(oldItemPosition, newItemPosition)
        }
    }

    /**
     * Filter choices in the sheet; classifySection puts each section into exactly one of the three
     * non-ALL kinds.
     */
    enum class FilterType {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES
    }

    /**
     * USER_DEFINED keeps the order of sections; ALPHABETICAL sorts by title.
     */
    enum class SortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    /**
     * Holds filter, sort and query state outside the view. applyFilter reads it for defaults and
     * writes it back after every pass; canRearrange gates dragging and the move-to-top entry.
     */
    interface TocModel {
        fun getFilterType(): FilterType
        fun setFilterType(filterType: FilterType)
        fun getSortOrder(): SortOrder
        fun setSortOrder(sortOrder: SortOrder)
        fun getQuery(): CharSequence
        fun setQuery(query: CharSequence)

        fun setUnfiltered(unfiltered: Boolean)
        fun canRearrange(): Boolean
    }

    /**
     * Reloads stale sections in the visible range, widened by two tiles on each side. The early
     * return for briefing users with freshly picked sections skips every refresh, including one
     * from refreshAllSections.
     */
    private fun refreshVisibleSections(refreshAll: Boolean) {
        if (FlipboardManager.instance.isBriefingPlus && FlipboardManager.instance.user.hasFreshlyPickedSections()) {
            return
        }
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        val count = last - first + 1

        if (logger.isEnabled) {
            // The main logger logs under the bare tag; any other logger adds its name after the
            // tag.
            Log.d(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                    "Visible indices: [$first, $last] | total: $count")
        }

        // Nothing is visible, for example before the first layout, when both finders return
        // NO_POSITION.
        if (first == RecyclerView.NO_POSITION) {
            return
        }

        // Works on a snapshot, so later changes to visibleSections cannot move indices during the
        // loop. The local name shadows the field.
        val sections = ArrayList(visibleSections)

        // Also refresh two tiles before and after the visible range
        val startIndex = max(0, first - 2)
        // Clamped to the list. With tiles 3 to 8 visible out of 10, the range becomes 1 to 9.
        val endIndex = min(last + 2, sections.size - 1)

        if (logger.isEnabled) {
            Log.d(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                    "Attempting to refresh sections at indices: $startIndex -> $endIndex")
        }

        // Guards the case where the list is shorter than the first visible position suggests,
        // which would leave an empty or inverted range.
        if (endIndex < startIndex) {
            return
        }

        // Keyed by list index, so each section is queued at most once; only the values are passed
        // to the loader.
        val sectionsToRefresh = ArrayMap<Int, Section>(endIndex - startIndex + 1)
        val now = System.currentTimeMillis()
        for (i in startIndex..endIndex) {
            val section = sections[i]
            val sinceLastUpdate = now - section.lastUpdated
            // A section is reloaded if its last update is more than 600000 ms (ten minutes) old or
            // if it reports needsUpdate itself.
            if (sinceLastUpdate > 600000L || section.needsUpdate()) {
                if (logger.isEnabled) {
                    Log.d(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                            "Refreshing $i : ${section.title}")
                }
                sectionsToRefresh[i] = section
            } else {
                if (logger.isEnabled) {
                    Log.d(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                            "Skipping $i : ${section.title} (updated ${sinceLastUpdate / 1000f / 60f} minutes ago)")
                }
            }
        }

        if (!sectionsToRefresh.isEmpty()) {
            // The refresh reason given to the constructor is passed through unchanged, and the
            // second argument is true unless this pass came from refreshAllSections.
            SectionLoader.refreshSections(sectionsToRefresh.values, !refreshAll, refreshReason)
        }
    }

    companion object {
        /**
         * Any section whose service is not "flipboard" counts as a social source. Among flipboard
         * sections, profiles are told apart, and every other section counts as a magazine.
         */
        private fun classifySection(section: Section): FilterType {
            return if (section.service != "flipboard") {
                FilterType.SOCIAL_SOURCES
            } else if (section.isProfile()) {
                FilterType.PROFILES
            } else {
                FilterType.MAGAZINES
            }
        }
    }
}
