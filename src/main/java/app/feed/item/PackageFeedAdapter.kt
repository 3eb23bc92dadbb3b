/*
 * Builds the RecyclerView rows for one section's feed, turning incoming feed items into
 * PackageItem rows and placing ads among them. Callers pass items through insertItem, which may
 * hold back a section cover or, in curated feeds, up to three carousel candidates; flushPending
 * releases whatever is held and appends the actions row. When the list is empty, addItem first
 * adds the sponsor, cover or feed headers, then addItemsTo and createItem map each item, or each
 * child of a franchise group, to a row type. That type's ViewType ordinal is the view type
 * onCreateViewHolder receives. The items list is the one state shared by binding, ad placement,
 * hiding and PackageDecoration, and changes to it are reported with the matching notify call.
 */
package app.feed.item

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.item.PackageFeedAdapter.Companion.ViewType.*
import app.button.ButtonLinks.hasButtonItem
import flipboard.app.R
import flipboard.toolbox.PrefReader
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.board.destroyAdWebView
import flipboard.model.ActivityItem
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.ItemCore
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.toValidImage
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.service.AdManager2.AdHolder
import flipboard.util.ErrorReporter
import flipboard.util.Logger

/**
 * Adapter that owns the feed's row list. Its constructor values set its behaviour for its whole
 * life: curated turns on the three-item carousel and drops section covers, and feedConfig drives
 * header overrides and the numbering of the first ten stories. contentWidth and contentHeight go
 * to media rows, and contentHeight less dividerHeight goes to constructed native ad holders. The
 * LeakingThis suppression goes with building the inner PackageDecoration while the adapter is
 * still being constructed.
 */
@Suppress("LeakingThis")
class PackageFeedAdapter(
    private val context: Context,
    private val layoutManager: LinearLayoutManager,
    private val adManager: AdManager,
    private val section: Section,
    private val actionHandler: SectionContainer.ItemActionHandler,
    private val adEventHandler: SectionContainer.AdActionListener,
    private val feedConfig: NglFeedConfig?,
    private val curated: Boolean,
    private val contentWidth: Int,
    private val contentHeight: Int
) : RecyclerView.Adapter<PackageViewHolder>() {

    /**
     * Section cover held back by insertItem until the next item arrives or flushPending runs, so
     * that it can be compared with that next item before it is added.
     */
    private var pendingCover: SectionCoverItem<FeedItem>? = null
    /**
     * True when the held cover's main item has the same id as the item that followed it. It is set
     * just before the cover is added and read by createItem when it builds a MagazineHeaderItem.
     */
    private var coverIsSameItem = false
    /**
     * Rows shown by the adapter, in display order. Positions in this list are the RecyclerView
     * adapter positions.
     */
    private val items = mutableListOf<PackageItem>()
    /**
     * Curated-mode carousel candidates, held until three are collected, a non-candidate arrives or
     * flushPending runs.
     */
    private val pendingItems = ArrayList<ValidItem<FeedItem>>()
    /**
     * Stays true in curated mode until the carousel is built or a non-candidate ends collection.
     * After that, items take the ordinary path.
     */
    private var collectingGroup = true
    /**
     * List index of the first non-cover story, used as the base for numbering the first ten
     * stories.
     */
    private var firstItemIndex = -1 // -1 means a story hasn't been added yet

    /**
     * Thick divider height, used above rows outside a group and for every gap reserved below a
     * row.
     */
    val dividerHeight: Int = context.resources.getDimensionPixelSize(R.dimen.package_divider_height_thick)
    /**
     * Decoration the caller attaches to the RecyclerView; it reads this adapter's items directly
     * by position.
     */
    val decoration = PackageDecoration()

    /**
     * Snapshot copy, so callers can iterate it while the adapter keeps changing items.
     */
    val itemsCopy: List<PackageItem>
        get() = items.toList()

    /**
     * Returns the feed item of the first fully visible row that carries one: a
     * ValidItemPackageItem gives its item and an ItemsHolder gives its first item, while other
     * rows are skipped. When no row is fully visible, the layout manager reports -1, which the
     * clamping turns into 0, so the scan then looks only at row 0.
     */
    fun findVisibleItem(): ValidItem<FeedItem>? {
        if (itemCount > 0) {
            val firstPosition: Int = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
            val lastPosition: Int = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
            for (packageItem in items.subList(firstPosition, lastPosition + 1)) {
                when (packageItem) {
                    is ValidItemPackageItem<*> -> return packageItem.item
                    is ItemsHolder -> return packageItem.items.first()
                    else -> continue
                }
            }
        }

        // Also reached when no row in the range carries an item.
        return null
    }

    /**
     * Gets packages items that are known to be contained in the current viewport of the RecyclerView and within
     * [buffer] items of those contained in the viewport.
     *
     * @param buffer Number of items from those contained in the viewport to process.
     *
     * @return The list of [PackageItem] instances.
     */
    fun getVisibleItems(buffer: Int = 0): List<PackageItem> {
        // This guard is needed because coerceIn(0, -1) throws on an empty list.
        if (itemCount == 0) return emptyList()
        // Widens the visible range by buffer on each side and clamps it. Example: visible rows
        // 4..7 with buffer 2 on a 9-row list give 2..8.
        val firstPosition: Int = (layoutManager.findFirstVisibleItemPosition() - buffer).coerceIn(0, itemCount - 1)
        val lastPosition: Int = (layoutManager.findLastVisibleItemPosition() + buffer).coerceIn(0, itemCount - 1)

        // subList returns a view backed by items, not a copy, so it is only usable until items
        // next changes structurally.
        return items.subList(firstPosition, lastPosition + 1)
    }

    /**
     * Empties the feed and resets all held state, so the next inserted item is treated as the
     * first again: the sponsor and feed headers are re-added and story numbering restarts.
     */
    fun clear() {
        items.clear()
        pendingItems.clear()
        collectingGroup = true
        pendingCover = null
        coverIsSameItem = false
        firstItemIndex = -1
        // A full reset is reported because the old row positions no longer map to anything.
        notifyDataSetChanged()
    }

    /**
     * Releases what insertItem is still holding: the pending cover first, then any curated
     * carousel candidates as ordinary rows (fewer than three never form a carousel), and finally
     * the actions row.
     */
    fun flushPending() {
        pendingCover?.let { addItem(it) }
        pendingCover = null
        if (pendingItems.isNotEmpty()) {
            for (item in pendingItems) {
                addItem(item)
            }
            pendingItems.clear()
        }
        // This runs on each call, so every call can append another actions row.
        addActionsHeader()
    }

    /**
     * Appends a PackageActionsItem at the end, but only for non-curated sections whose meta allows
     * sharing. It is reported as its own inserted range, after everything flushPending released.
     */
    private fun addActionsHeader() {
        val insertStart = items.size
        if (!curated && section.meta.canShare) {
            appendItem(PackageActionsItem())
            notifyItemRangeInserted(insertStart, items.size - insertStart)
            log.d("[${section.remoteId}] + $insertStart (PackageActions)")
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view type is the ordinal of the row's ViewType. onCreateViewHolder and shouldShowDivider
     * map it back through ViewType.values(), so the enum's order defines these numbers.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    /**
     * Undoes hiding. Each HiddenItem whose underlying feed item the section no longer reports as
     * hidden is swapped back, in place, for the row it replaced, so positions do not shift. It
     * does nothing for sections that cannot hide items.
     */
    fun refreshItems() {
        if (!section.canHideItems) {
            return
        }

        items.forEachIndexed { index, packageItem ->
            if (packageItem is HiddenItem && !section.isItemHidden(packageItem.originalItem.item.legacyItem)) {
                items[index] = packageItem.originalItem
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Appends a row to items. When both the new row and the current last row report isDivider(), a
     * DividerItem is appended between them first. One call can therefore add two rows, which is
     * why callers measure inserted ranges from items.size rather than counting calls.
     */
    private fun appendItem(item: PackageItem) {
        if (item.isDivider() && items.lastOrNull()?.isDivider() == true) {
            items.add(DividerItem())
        }
        items.add(item)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): PackageViewHolder {
        // Space handed to constructed native ads: the content height less one thick divider.
        val dividerSpace = contentHeight - dividerHeight
        // Maps the view type back to ViewType by ordinal. Every ViewType value has a branch below.
        val type = ViewType.values()[viewType]
        return when (type) {
            ViewType.DIVIDER -> DividerViewHolder(parent)
            ViewType.HIDDEN_ITEM -> HiddenItemHolder(parent, actionHandler)
            ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TOPIC -> TopicHeaderHolder(parent)
            ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_ACTIONS -> ActionsViewHolder(parent, actionHandler)
            ViewType.GROUP_HEADER -> PackageGroupHeaderHolder(parent, actionHandler)
            ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            ViewType.ITEM_HOME_CAROUSEL_COVER -> CarouselCoverViewHolder(parent, section, actionHandler)
            ViewType.ITEM_INTRO -> IntroItemViewHolder(parent, actionHandler)
            ViewType.ITEM_SECTION -> SectionItemViewHolder(section, parent, actionHandler)
            ViewType.ITEM_POST_SMALL, ViewType.ITEM_POST_MEDIUM, ViewType.ITEM_POST_LARGE, ViewType.ITEM_POST_FULL_PAGE -> PostViewHolder(section, type, parent, actionHandler)
            ViewType.ITEM_STATUS_SMALL, ViewType.ITEM_STATUS_MEDIUM, ViewType.ITEM_STATUS_SECTION -> StatusItemViewHolder.create(section, type, parent, actionHandler)
            ViewType.ITEM_IMAGE, ViewType.ITEM_IMAGE_FULL_PAGE -> ImageItemViewHolder.create(section, type, parent, actionHandler)
            ViewType.AD_MRAID -> MraidAdViewHolder.create(parent, adManager)
            ViewType.AD_MRAID_FULL_PAGE -> MraidAdViewHolder.create(parent, adManager, true)
            ViewType.AD_VAST -> AdVastViewHolder.create(parent, adManager, section)
            ViewType.AD_CONSTRUCTED_NATIVE -> ConstructedNativeAdViewHolder.create(parent, adEventHandler, false, dividerSpace)
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> ConstructedNativeAdViewHolder.create(parent, adEventHandler, true, dividerSpace)
            ViewType.AD_SHADOW -> AdShadowViewHolder(parent)
            // AD_NO_AD rows get a fresh View set to GONE, so the slot takes no space on screen.
            ViewType.AD_NO_AD -> NoAdViewHolder(parent, View(parent.context).apply { visibility = View.GONE })
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
        val packageItem = items[position]
        holder.bind(packageItem)
        // Asks for more items when binding one of the last six positions. Example: with 20 rows,
        // binding position 14 gives 19 >= 19. The call is made on each such bind, not once.
        if (position + 5 >= items.size - 1) {
            actionHandler.loadMore()
        }
    }

    /**
     * Returns the position of the row that holds the item with this id, or -1 if none does. Both
     * single-item rows and every item inside an ItemsHolder are checked, and the first match wins.
     */
    fun indexOfItem(itemId: String): Int {
        items.forEachIndexed { index, packageItem ->
            if (packageItem is ValidItemPackageItem<*> && packageItem.item.id == itemId) {
                return index
            } else if (packageItem is ItemsHolder && packageItem.items.any { it.id == itemId }) {
                return index
            }
        }

        return -1
    }

    /**
     * Adds one item and, if the list was empty when the call began, the rows that open the feed,
     * then reports everything added as one inserted range. The order at the start is the sponsor
     * header, then either a cover header (the item itself when it is a cover, otherwise a
     * synthetic cover) or, for non-curated feeds, a profile, topic or community header, and then
     * the item's own rows.
     */
    private fun addItem(item: ValidItem<FeedItem>) {
        val insertStart = items.size
        var addedCount = 0
        // insertStart was read before any row was added, so the header checks below still see the
        // empty-list case after the sponsor header lands at index 0.
        if (insertStart == 0) {
            addedCount += addSponsorHeader(section)
        }
        // With a feedConfig the cover-header branch always runs. Without one, it runs only for
        // sections using cover headers whose first item is not a cover, since a first cover goes
        // through the else branch and becomes the header itself.
        val addFeedHeader = insertStart == 0 && feedConfig != null
        val addSectionHeader = insertStart == 0 && (section.usesCoverHeader && item !is SectionCoverItem<*>)
        val insertedItemsCount: Int
        if (addFeedHeader || addSectionHeader) {
            // Optional overrides from feedConfig. Each stays null when the config or that field is
            // absent, so the cover's or section's own value is used instead.
            val headerImageURL = feedConfig?.headerImageURL
            val headerImage = if (headerImageURL == null) null else ValidImage.create(remoteUrl = headerImageURL)
            val headerAuthorRemoteId = feedConfig?.headerAuthorRemoteId
            val headerAuthorLink = if (headerAuthorRemoteId == null) null else ValidSectionLink(remoteid = headerAuthorRemoteId)
            val customHeaderAuthorAvatarURL = feedConfig?.headerAuthorAvatarURL
            val headerAuthorImage = if (customHeaderAuthorAvatarURL == null) null else ValidImage.create(userImageURL = customHeaderAuthorAvatarURL)
            // The first item is the cover: it is kept, but its image, description and author name,
            // link and avatar are replaced with any configured overrides.
            if (item is SectionCoverItem<*>) {
                val cover = item as SectionCoverItem<FeedItem>
                val mergedHeaderImage = headerImage ?: cover.image
                val customHeaderDescription = feedConfig?.headerDescription
                val customAuthor =
                    cover.author.copy(
                        feedConfig?.headerAuthorName ?: cover.authorDisplayName,
                        headerAuthorLink ?: cover.authorSectionLink, headerAuthorImage ?: cover.authorImage
                    )
                val mergedCover = cover.copy(image = mergedHeaderImage, description = customHeaderDescription ?: cover.description, author = customAuthor)
                insertedItemsCount = addItemsTo(items, mergedCover)
            } else {
                // No cover has arrived, so one is built from section data with the id
                // synthetic-section-cover and the same overrides. The author link falls back to
                // one built from the section's author user id, and the avatar to the section
                // meta's author image.
                val headerName = feedConfig?.headerAuthorName ?: section.profileDisplayName
                val syntheticId = "synthetic-section-cover"
                val headerAsCover = SectionCoverItem(
                    ItemCore(
                        syntheticId,
                        FeedItem().apply {
                            type = syntheticId
                            authorDisplayName = headerName
                        },
                        null, false, null, null, "default", null, null
                    ),
                    section.title, section.remoteId ?: "", headerImage, null,
                    feedConfig?.headerDescription ?: section.description,
                    AuthorCore(
                        headerName,
                        headerAuthorLink ?: section.authorUserId?.let { ValidSectionLink(remoteid = "flipboard/user%2F$it") },
                        headerAuthorImage ?: section.meta.authorImage?.toValidImage(),
                        section.meta.getAuthorUsername()
                    )
                )
                // The synthetic cover goes first, then the item that triggered it.
                addedCount += addItemsTo(items, headerAsCover)
                insertedItemsCount = addItemsTo(items, item)
            }
        } else {
            // Curated feeds get no profile, topic or community header.
            if (insertStart == 0 && !curated) {
                addedCount += addHeader(section)
            }
            insertedItemsCount = addItemsTo(items, item)
        }

        // Counted from items.size so that headers, dividers added by appendItem, group rows and
        // see-more rows are all included. Nothing is reported if the item produced no rows.
        val totalItemsAdded = items.size - insertStart
        if (totalItemsAdded > 0) {
            notifyItemRangeInserted(insertStart, totalItemsAdded)
        }
    }

    /**
     * Replaces a row with a HiddenItem that keeps the original row and the reason. This happens
     * for each ValidItemPackageItem row whose feed item equals updated, or which the section now
     * reports as hidden. Rows of other kinds are not checked.
     */
    fun refreshItem(reason: Int, updated: FeedItem? = null) {
        items.forEachIndexed { index: Int, packageItem: PackageItem ->
            if (packageItem is ValidItemPackageItem<*>) {
                val itemFromServer: FeedItem = packageItem.item.legacyItem
                if (itemFromServer == updated || section.isItemHidden(itemFromServer)) {
                    items[index] = HiddenItem(packageItem, reason)
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Entry point for each incoming feed item. Hidden items are dropped, and so are covers in
     * curated feeds. Curated feeds first try to gather three carousel-eligible items into one
     * CarouselCoverItem. Otherwise, in a cover-header section a cover is held until the next item,
     * and every other item is added through addItem.
     */
    fun insertItem(item: ValidItem<FeedItem>) {
        val itemFromServer = item.legacyItem
        if (section.isItemHidden(itemFromServer)) {
            return
        }

        if (curated && item is SectionCoverItem<*>) {
            return
        }

        // Example: eligible A, eligible B, then ineligible C give rows for A, B and C in that
        // order and end collection. Eligible A, B and D give one carousel row.
        if (curated && collectingGroup && pendingItems.size < 3) {
            if (CarouselCoverItem.isCarouselEligible(item)) {
                pendingItems.add(item)
                if (pendingItems.size == 3) {
                    val insertStart = items.size
                    // The carousel gets a copy, because pendingItems is cleared just after.
                    appendItem(CarouselCoverItem(pendingItems.toList()))
                    notifyItemRangeInserted(insertStart, items.size - insertStart)
                    collectingGroup = false
                    pendingItems.clear()
                }
            } else {
                // A non-candidate ends collection for good, and the held candidates are added as
                // ordinary rows, followed by the non-candidate itself.
                for (pendingItem in pendingItems) {
                    addItem(pendingItem)
                }
                addItem(item)
                pendingItems.clear()
                collectingGroup = false
            }
        } else {
            // Holds a cover instead of adding it. A second cover that arrives before any other
            // item replaces the first.
            if (section.usesCoverHeader && item is SectionCoverItem<*>) {
                this.pendingCover = item as SectionCoverItem<FeedItem>
                return
            }

            pendingCover?.let {
                // Must be set before addItem, so that createItem sees it when it builds this
                // cover's MagazineHeaderItem.
                coverIsSameItem = it.legacyItem.mainItem?.id == item.id
                addItem(it)
            }
            this.pendingCover = null

            addItem(item)
        }
    }

    /**
     * Picks at most one feed header for the kind of section, checked in the order profile, topic,
     * community, and returns how many rows it appended.
     */
    private fun addHeader(section: Section): Int {
        return when {
            section.isProfile() -> {
                log.d("[${section.remoteId}] + ${items.size} (ProfileFeedHeader)")
                appendItem(ProfileHeaderItem(section))
                1
            }
            section.isTopicSection() -> {
                log.d("[${section.remoteId}] + ${items.size} (TopicFeedHeader)")
                appendItem(TopicHeaderItem(section))
                1
            }
            section.isCommunity -> {
                log.d("[${section.remoteId}] + ${items.size} (CommunityFeedHeader)")
                appendItem(CommunityHeaderItem(section))
                1
            }
            else -> {
                // feed header not added
                0
            }
        }
    }

    /**
     * If the section has a sponsored author, add a sponsor header.
     *
     * @return 1 if the header is added, 0 otherwise.
     */
    private fun addSponsorHeader(section: Section): Int {
        val author = section.meta.sponsoredAuthor
        val authorName = author?.authorDisplayName
        // A sponsor with no name, or a name of only whitespace, gets no header.
        if (author == null || authorName.isNullOrBlank()) return 0

        log.d("[${section.remoteId}] + ${items.size} (SponsorHeader)")
        val authorAvatar = author.authorImage
        appendItem(
            SponsorHeaderItem(
                name = authorName,
                sponsorImage = authorAvatar?.toValidImage()
            )
        )

        return 1
    }

    /**
     * Turns one item into rows and returns how many were added. A FranchiseItem expands into an
     * optional group header, one row per child, and a see-more row when it links to a section; any
     * other item becomes at most one row. appendItem always writes to items, and every call here
     * passes items as list.
     */
    private fun addItemsTo(list: MutableList<PackageItem>, item: ValidItem<FeedItem>): Int {
        if (item is FranchiseItem<*>) {
            val franchiseItem = item as FranchiseItem<FeedItem>

            // A blank or missing title means no header row.
            val groupHeader = if (!franchiseItem.title.isNullOrBlank()) {
                log.d("[${section.remoteId}] + ${list.size} (GroupHeader: ${franchiseItem.title})")
                list.add(GroupHeaderItem(franchiseItem, hasButtonItem(item.legacyItem)))
                true
            } else false

            val isNumbered = franchiseItem.numbered
            var count = if (groupHeader) 1 else 0
            var index = 1
            // A child's size falls back from its own size to the group's size, then to Large for
            // the first child and Small for the rest. Numbers advance only for children that
            // produced a row, so skipped children leave no gaps: children A, unsupported B and C
            // are numbered 1 and 2.
            franchiseItem.items.forEachIndexed { position, child ->
                val size = (child.displaySize ?: item.displaySize)
                    ?: if (position == 0) ValidItem.Size.Large else ValidItem.Size.Small

                val packageItem = createItem(size, child, franchiseItem, if (isNumbered) index else null)
                if (packageItem != null) {
                    log.d("[${section.remoteId}] + ${list.size} (${packageItem::class.java.simpleName})")
                    appendItem(packageItem)
                    count++
                    index++
                }
            }

            val seeMore = franchiseItem.sectionLink != null
            if (seeMore) {
                list.add(FranchiseSeeMoreItem(franchiseItem))
                count++
            }

            return count
        } else {
            var index: Int? = null

            // The first non-cover item sets the numbering base; covers never do.
            if (firstItemIndex == -1 && item !is SectionCoverItem<*>) firstItemIndex = list.size

            // Numbering covers the ten list positions starting at firstItemIndex, and it counts
            // positions, not stories. Example: with sponsor, header and cover at 0..2,
            // firstItemIndex is 3. The story at position 3 gets 1 and the one at 12 gets 10. From
            // position 13 on, stories are unnumbered and Small.
            val isFirst10Numbered = feedConfig?.numberFirst10Items == true && firstItemIndex != -1 && list.size < firstItemIndex + 10
            if (isFirst10Numbered) {
                index = list.size + 1 - firstItemIndex
            }

            // Sizes are set only when numbering is on: Large for numbered stories and Small after
            // them. Without numbering the size is Undefined.
            val size = (if (feedConfig?.numberFirst10Items == true) {
                if (isFirst10Numbered) ValidItem.Size.Large
                else ValidItem.Size.Small
            } else ValidItem.Size.Undefined)

            val itemResult = createItem(size, item, index = index)
            if (itemResult != null) {
                log.d("[${section.remoteId}] + ${list.size} (${itemResult::class.java.simpleName})")
                appendItem(itemResult)
                return 1
            }
        }

        return 0
    }

    /**
     * Maps one item to its row type. It returns null for covers in curated feeds and for
     * unsupported types, which are also reported. An ActivityItem is replaced by the item it
     * refers to before any check. Order matters: covers first, then standalone items with a
     * caption, then the item's own type.
     */
    private fun createItem(size: ValidItem.Size, itemOriginal: ValidItem<FeedItem>, group: FranchiseItem<FeedItem>? = null, index: Int? = null): PackageItem? {
        if (curated && itemOriginal is SectionCoverItem<*>) {
            return null
        }

        val item = if (itemOriginal is ActivityItem) itemOriginal.refersTo else itemOriginal
        val inGroup = group != null
        val captionItem = item.captionItem

        if (item is SectionCoverItem<*>) {
            // PackageHeaderItem is used whenever the section uses an uppercase header or a feedConfig is
            // present.
            return if (section.usesUppercaseHeader || feedConfig != null) {
                val hideBrackets = feedConfig?.hideHeaderBrackets == true
                PackageHeaderItem((item as SectionCoverItem<FeedItem>), section.usesUppercaseHeader, hideBrackets)
            } else {
                MagazineHeaderItem((item as SectionCoverItem<FeedItem>), section, coverIsSameItem)
            }
        }

        // Outside a group, an item with a caption becomes a status row showing the caption
        // together with the item. Inside a group the caption is ignored and the item's own type
        // decides the row.
        if (!inGroup && captionItem != null) {
            return PackageStatusItem(captionItem, item, size, index, inGroup)
        }

        return when (item) {
            is SectionLinkItem -> SectionLinkPackageItem(item, inGroup)
            is StatusItem -> {
                // A status item's own style wins over the group's. The intro style gives an
                // IntroItem, which carries no size or number.
                val style = item.style ?: group?.style
                if (style == "intro") IntroItem(item) else PackageStatusItem(item, null, size, index, inGroup)
            }
            is ImageItem -> ImagePackageItem(item, size, inGroup, contentWidth, contentHeight)
            is AudioItem -> AudioPackageItem(item, size, index, inGroup, contentWidth, contentHeight)
            is VideoItem -> VideoPackageItem(item, size, index, inGroup, contentWidth, contentHeight)
            is AlbumItem -> AlbumPackageItem(item, size, index, inGroup, contentWidth, contentHeight)
            is PostItem -> PostPackageItem(item, size, index, inGroup, contentWidth, contentHeight)
            else -> {
                // Reported rather than thrown, so an unknown item only loses its own row.
                ErrorReporter.report(
                    IllegalArgumentException("Couldn't create package item for item of type ${item::class.java}")
                )
                null
            }
        }
    }

    /**
     * Tries to place the provided ad at the specified position, taking into account the minimum
     * number of items required before an ad can be placed.
     *
     * @param adHolder                 The [AdHolder] to place.
     * @param currentlyShownAdPosition Position used to find web view ads that are removed afterwards.
     * @param lastShownItemIndex       Index of the last item the user has seen. Ads cannot be
     *                                 placed before this index.
     * @param floatingViewCoordinator  Coordinator that is told about removed ads.
     */
    fun placeAd(adHolder: AdHolder, currentlyShownAdPosition: Int, lastShownItemIndex: Int, floatingViewCoordinator: FloatingViewCoordinator) {
        // Counting starts at the last placed ad's index, so the next ad needs minItemsBeforeShown
        // content rows after it.
        val lastPlacedAdIndex = adManager.lastPlacedIndex
        val minItemsBeforeShown = adHolder.ad.min_items_before_shown
        val size = items.size

        log.d("[${section.remoteId}] trying to place ad (lastPlacedAdIndex = $lastPlacedAdIndex, lastShownItemIndex = $lastShownItemIndex, minItemsBeforeShown = $minItemsBeforeShown, size = $size)")

        // Check whether there are enough items in the feed.
        if (lastPlacedAdIndex + minItemsBeforeShown > size) {
            // Example: last ad at 10, minimum 5 and 14 rows give 15 > 14, so nothing is placed
            // yet.
            log.d("[${section.remoteId}] not enough items in feed to place ad")
            return
        }

        var count = 0
        // Clamped at 0, so a negative last index scans from the top.
        for (i in lastPlacedAdIndex.coerceAtLeast(0) until size) {
            // If this is a content item, increment the count by 1.
            val packageItem: PackageItem = items[i]
            if (packageItem !is Collapsible) continue
            count++

            // If we haven't yet hit the minimum number of items before showing an ad, there's no need to continue processing.
            if (count < minItemsBeforeShown) {
                log.d("[${section.remoteId}] found content item at $i, current count: $count")
                continue
            }

            // Once the minimum is reached, every later content row is a candidate, so the ad goes
            // right after the first one that passes both checks below.
            var insertionIndex = i + 1

            // Ads cannot be placed between two items of a group.
            val nextPackageItem = items.getOrNull(insertionIndex)
            // Only a gap between two grouped rows is rejected; the gap after a group's last row is
            // allowed.
            if (packageItem is GroupedItem && packageItem.isInGroup() && nextPackageItem is GroupedItem && nextPackageItem.isInGroup()) {
                log.d("[${section.remoteId}] cannot place ad at $insertionIndex because it's inside a group")
                continue
            }

            // Make sure the user has not yet seen this item.
            if (insertionIndex <= lastShownItemIndex) {
                log.d("[${section.remoteId}] cannot place ad at $insertionIndex because user has seen up to $lastShownItemIndex")
                continue
            }

            // Determine the type of the ad to place, which will be used to create the proper PackageItem instance. Then, insert the ad.
            val ad = adHolder.ad
            val adItem = ad.item
            val adView = adHolder.adView
            log.d("[${section.remoteId}] found content item at $i, current count: $count (now eligible to place ad at $insertionIndex)")
            // A "no-ad", an invalid ad or an ad without item is placed as a NoAdItem.
            val newItem: PackageItem = if (adItem == null || !ad.isValid || ad.isNoAd) {
                log.d("[${section.remoteId}] ad is 'no-ad' or invalid")
                NoAdItem(adHolder)
            } else if (adView != null && (adItem.isVast && AdManager.isPersistentVideoEnabled || ad.isDfpVideoAd && AdManager.isDfpPersistentVideoEnabled)) {
                PersistentVideoAdItem(adHolder)
            } else if ((ad.is300x250Mraid || ad.is300x600Mraid || adItem.isMraidFullBleed) && adHolder.webView != null) {
                MraidAdItem(adHolder)
            } else if (adItem.isNativeAd && adItem.dfpUnifiedNativeAd != null) {
                DfpNativeAdItem(adHolder)
            } else if (adItem.isNativeAd && ad.sub_type != "magazine") {
                NativeAdItem(adHolder)
            } else if (adItem.isVast) {
                VastAdItem(adHolder)
            } else {
                log.d("[${section.remoteId}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${adItem.type} | content item type: ${adItem.refersTo?.type})")
                // Mark it as an unsupported type.
                ad.ad_type = "no-ad"
                NoAdItem(adHolder)
            }
            // Counted as shown for every placement, no-ad rows included.
            adManager.onAdShown()
            // Follows the same divider rule as appendItem: a DividerItem goes between the
            // preceding row and the ad when both report isDivider(), and again between the ad and
            // the following row.
            if (packageItem.isDivider() && newItem.isDivider()) {
                items.add(insertionIndex, DividerItem())
                notifyItemInserted(insertionIndex)
                insertionIndex++
            }
            items.add(insertionIndex, newItem)
            notifyItemInserted(insertionIndex)
            log.d("[${section.remoteId}] + $insertionIndex (${newItem.javaClass.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${adItem?.type} | content item type: ${adItem?.refersTo?.type})")
            insertionIndex++
            if (newItem.isDivider() && nextPackageItem?.isDivider() == true) {
                items.add(insertionIndex, DividerItem())
                notifyItemInserted(insertionIndex)
            }

            // After the insert, web-view ads that the ad manager lists as being before
            // currentlyShownAdPosition are torn down: their floating views are hidden, their web
            // views destroyed and their rows removed. The rows are looked up before removal
            // because removeItemsAt shifts positions.
            val removedIndices = adManager.getWebViewAdIndicesBefore(currentlyShownAdPosition)
            if (removedIndices.isNotEmpty()) {
                val removedItems = removedIndices.map { index -> items[index] }
                for (removedItem in removedItems) {
                    if (removedItem is AdItem<*>) {
                        val destroyedAdHolder = removedItem.adHolder
                        floatingViewCoordinator.hideFor(destroyedAdHolder.ad.position)
                        destroyedAdHolder.destroyAdWebView()
                    }
                }
                removeItemsAt(removedIndices)
            }

            // Places at most one ad per call. If no position qualifies, the loop ends and nothing
            // is placed or counted.
            return
        }
    }

    /**
     * Removes rows at the given positions. Positions at or past the end of the list are ignored.
     */
    fun removeItemsAt(indices: Set<Int>) {
        // Loop through each index and remove them. As each one is removed, this will alter the index of future ones, so iterate backwards.
        indices.sortedDescending().forEach { index ->
            if (index < items.size) {
                val previousIndex = index - 1
                val previous = items.getOrNull(previousIndex)
                val next = items.getOrNull(previousIndex)

                if (previous != null && previous !is DividerItem && next is DividerItem) {
                    items.removeAt(previousIndex)
                    log.d("[${section.remoteId}] - $previousIndex (removing DividerItem)")
                    notifyItemRemoved(previousIndex)
                }

                val item = items.removeAt(index)
                log.d("[${section.remoteId}] - $index (removing ${item::class.java.simpleName})")
                notifyItemRemoved(index)

                // If there is a previous divider item, remove that as well.
                if (previous != null && previous is DividerItem) {
                    // previousIndex is still valid here because only a later position was removed.
                    items.removeAt(previousIndex)
                    log.d("[${section.remoteId}] - $previousIndex (removing DividerItem)")
                    notifyItemRemoved(previousIndex)
                }
            }
        }
    }

    /**
     * Draws the feed's dividers in the gaps it reserves around rows, reading rows straight from
     * items by adapter position.
     */
    inner class PackageDecoration : RecyclerView.ItemDecoration() {
        /**
         * Thin gap used above rows that sit inside a group.
         */
        private val spacing: Int = context.resources.getDimensionPixelSize(R.dimen.package_divider_height)
        private val dividerPaint = Paint().apply { color = PrefReader.getColor(context, R.color.dividerDefault) }

        /**
         * A row gets space above only if it asks for it and the row above is a single item, an
         * ItemsHolder, an ad, a hidden row or a see-more row. The first row never gets it.
         */
        private fun needsDividerAbove(item: PackageItem, position: Int): Boolean {
            if (item.isDivider()) {
                return false
            }
            val aboveItem = items.getOrNull(position - 1)
            return item.hasDividerAbove()
                && aboveItem != null && (aboveItem is ValidItemPackageItem<*> || aboveItem is ItemsHolder || aboveItem is AdItem<*> || aboveItem is HiddenItem || aboveItem is FranchiseSeeMoreItem)
        }

        /**
         * Space below is reserved only when the row asks for it and the next row reports
         * isDivider(). The last row never gets it.
         */
        private fun needsDividerBelow(item: PackageItem, position: Int): Boolean {
            if (item.isDivider()) {
                return false
            }
            if (!item.hasDividerBelow()) {
                return false
            }
            val belowItem = items.getOrNull(position + 1)
            return belowItem != null && belowItem.isDivider()
        }

        /**
         * Above a row, the gap is the thick divider outside groups and the thin spacing inside a
         * group; below a row it is always thick. Example: a grouped row with a qualifying row
         * above gets spacing on top and, if it qualifies below, dividerHeight underneath.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position: Int = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            val item = items[position]

            val height = if (shouldShowDividerFor(item)) this@PackageFeedAdapter.dividerHeight else spacing

            val top: Int = if (needsDividerAbove(item, position)) height else 0
            val bottom: Int = if (needsDividerBelow(item, position)) this@PackageFeedAdapter.dividerHeight else 0
            outRect.set(0, top, 0, bottom)
        }

        /**
         * Paints over exactly the gaps getItemOffsets reserved, measured from the child's edges
         * beyond its margins. Children whose adapter position is unknown are skipped. The cast
         * holds because RecyclerView children use RecyclerView.LayoutParams, which is a
         * MarginLayoutParams.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount: Int = parent.childCount
            var i = 0
            while (i < childCount) {
                val child: View = parent.getChildAt(i)
                val position: Int = parent.getChildAdapterPosition(child)
                if (position != RecyclerView.NO_POSITION) {
                    val item = items[position]
                    val right: Float = parent.width.toFloat()
                    if (needsDividerAbove(item, position)) {
                        val top: Float = (child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin).toFloat()
                        var bot = top - if (shouldShowDividerFor(item)) dividerHeight else this.spacing
                        canvas.drawRect(0.0f, bot, right, top, this.dividerPaint)
                    }
                    if (needsDividerBelow(item, position)) {
                        val bot: Float = (child.bottom + (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin).toFloat()
                        canvas.drawRect(0.0f, bot, right, bot + dividerHeight.toFloat(), this.dividerPaint)
                    }
                }
                i++
            }
        }

        /**
         * Rows inside a group use the thin spacing; all others use the thick divider height.
         */
        private fun shouldShowDividerFor(item: PackageItem, ) = !(item is GroupedItem && item.isInGroup())
    }

    companion object {

        private val log: Logger = Logger.create("curated package")

        /**
         * Tells by view type whether a row shows a divider. Divider, group header, no-ad and
         * see-more types return false, and every other type returns true. The when lists every
         * ViewType, so adding a value to the enum fails to compile until the value is placed here.
         */
        fun shouldShowDivider(itemViewType: Int): Boolean {
            return when (ViewType.values()[itemViewType]) {
                DIVIDER, GROUP_HEADER, AD_NO_AD, SEE_MORE -> false
                FEED_HEADER_MAGAZINE, FEED_HEADER_PACKAGE, FEED_HEADER_PROFILE, FEED_HEADER_TOPIC, FEED_HEADER_COMMUNITY, FEED_ACTIONS,
                ITEM_HOME_CAROUSEL_COVER,
                ITEM_INTRO,
                ITEM_SECTION,
                ITEM_POST_SMALL, ITEM_POST_MEDIUM, ITEM_POST_LARGE, ITEM_POST_FULL_PAGE,
                ITEM_STATUS_SMALL, ITEM_STATUS_MEDIUM, ITEM_STATUS_SECTION,
                ITEM_IMAGE, ITEM_IMAGE_FULL_PAGE,
                AD_MRAID, AD_VAST, AD_CONSTRUCTED_NATIVE,
                AD_CONSTRUCTED_NATIVE_DFP, AD_SHADOW, AD_MRAID_FULL_PAGE,
                SPONSOR_HEADER, HIDDEN_ITEM -> true
            }
        }

        val defaultSize: ValidItem.Size = ValidItem.Size.Large

        /**
         * Row kinds. The ordinal is the view type number, so getItemViewType, onCreateViewHolder
         * and shouldShowDivider all rely on this order.
         */
        enum class ViewType {
            DIVIDER,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_ACTIONS,
            GROUP_HEADER,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            AD_NO_AD,
            SPONSOR_HEADER,
            HIDDEN_ITEM,
            SEE_MORE,
        }
    }

    /**
     * Holder for AD_NO_AD rows. Its view is hidden and it binds nothing.
     */
    class NoAdViewHolder(group: ViewGroup, view: View) : PackageViewHolder(view) {
        override fun bind(packageItem: PackageItem) {
            // Nothing to bind
        }
    }
}
