package flipboard.service

import app.rx.EventHolder
import core.toolbox.Observer
import io.reactivex.disposables.Disposable
import flipboard.model.AdHints
import flipboard.model.Author
import flipboard.model.Reason
import flipboard.model.AdMetricValues
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.NglFeedConfig
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.ValidSectionLink
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A feed the app can show: a topic, a magazine, a profile, a board, cover stories... It knows what
 * the server said about it ([meta]) and keeps the items loaded so far; [SectionLoader] fills it from
 * the API.
 */
class Section(
        val remoteId: String,
        feedType: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        val isPrivate: Boolean
) {
    var feedType: String? = feedType
        private set
    var title: String? = title
    var service: String? = service
        private set
    var imageUrl: String? = imageUrl
        private set
    var description: String? = null
    var boardId: String? = null
        private set
    private var sourceURL: String? = null
    private var briefingSectionImageUrl: String? = null

    constructor(toc: TocSection) : this(toc.remoteid, toc.feedType, toc.title, toc.service, toc.imageURL, toc._private) {
        description = toc.description
        boardId = toc.boardId
        sourceURL = toc.sourceURL
        briefingSectionImageUrl = toc.briefingSectionImageUrl
        // A loaded page's meta replaces this whole Meta, isMember included.
        meta.isMember = toc.isMember
    }

    /** The section a link leads to. */
    constructor(link: FeedSectionLink) : this(link.remoteid ?: "", link.feedType, link.title, link.service, imageOf(link.image), link._private) {
        description = link.description
        meta.profileUserId = link.userID
    }

    constructor(config: ConfigSection) : this(config.remoteid.toString(), config.feedType, config.title, config.service, config.imageURL, false) {
        description = config.description
    }

    constructor(topic: TopicInfo) : this(topic.remoteid, topic.feedType, topic.title, topic.service, null, false)

    constructor(result: SearchResultItem) : this(result.remoteid.toString(), result.feedType, result.title, result.service, result.imageURL, false) {
        description = result.description
    }

    constructor(item: ContentDrawerListItemSection) : this(item.remoteid.toString(), item.feedType, item.title, item.service, item.imageURL, false) {
        description = item.description
    }

    constructor(firstRun: FirstRunSection, title: String?) : this(firstRun.remoteid ?: "", firstRun.feedType, title, firstRun.service, firstRun.imageURL, false)

    /** The profile section of an account. */
    constructor(account: Account) : this(
            "flipboard/user%2F" + (account.userService.userid ?: User.NO_UID),
            "profile", account.name, account.service, account.icon, false) {
        meta.authorUsername = account.userService.screenname
    }

    /** A section holding one item (and the item it shows) only, as opened from a post. */
    constructor(item: FeedItem, contentItem: FeedItem) : this(
            "flipboard/item%2F" + (contentItem.getId() ?: item.getId()),
            "item", contentItem.getTitle(), contentItem.getService(), imageOf(contentItem.getAvailableImage()), false) {
        sourceURL = contentItem.getSourceURL()
        // A one-item section counts as loaded and never fetches a page. load() then posts Skipped
        // for it instead of calling the server.
        itemList = mutableListOf(item)
        isLoaded = true
        neverLoadMore = true
    }

    /** What the server says about a section, beside its items. */
    class Meta {
        var rootTopic: String? = null
        var adHints: AdHints? = null
        var profileSectionLink: FeedSectionLink? = null
        var mastheadLogoDark: Image? = null
        /** The masthead logo drawn for a dark background. */
        var mastheadLogoLight: Image? = null
        var profileUserId: String? = null
        var profileDisplayName: String? = null
        var blocked = false
        var community = false
        var communityGroup = false
        var magazineTarget: String? = null
        var partnerId: String? = null
        var contentService: String? = null
        var itemDensityOverride: String? = null
        var themeOverride: String? = null
        var useDarkTheme = false
        var nglFeedConfig: NglFeedConfig? = null
        var serverProperties: Map<String, String>? = null
        var noSwitcher = false
        var personalized = false
        /** Whether the reader may share the section. */
        var canShare = false
        /** The sponsor of a sponsored section, shown above its items. */
        var sponsoredAuthor: Author? = null
        /** The picture of the section's author. */
        var authorImage: Image? = null
        /** Why the section's items are shown, used for items that bring no reason of their own. */
        var reasonSimple: Reason? = null
        /** Items in this section show no author or reason line. */
        var hideAttribution = false
        /** A line shown instead of each item's author. */
        var attributionOverride: String? = null
        internal var isMember = false
        internal var authorUsername: String? = null
        private var description: String? = null

        /** Why the section's items are shown, and the sections that reason names. */
        var reason: Reason? = null

        /** When follow suggestions were last put in this section (on this device). */
        @Transient
        var lastShownFollowDiscoveryTimeMillis = 0L

        fun isMember(): Boolean = isMember

        fun getAuthorUsername(): String? = authorUsername

        fun getDescription(): String? = description
    }

    /** Events of loading the items. */
    sealed class Event(val isLoadMore: Boolean) {
        class Started(isLoadMore: Boolean) : Event(isLoadMore)
        class ItemAdded(val item: FeedItem, isLoadMore: Boolean) : Event(isLoadMore)
        class Finished(isLoadMore: Boolean) : Event(isLoadMore)
        class Failed(val error: Throwable, isLoadMore: Boolean) : Event(isLoadMore)
        /** No load was started: one is running, or the items are fresh enough. */
        class Skipped(isLoadMore: Boolean) : Event(isLoadMore)
        /** The load waits for the network. */
        class Pending(isLoadMore: Boolean) : Event(isLoadMore)
        class Cancelled(isLoadMore: Boolean) : Event(isLoadMore)
    }

    /** Changes of the section itself (not of its items). */
    sealed class SectionChanged {
        /** The server gave the section a new description; [section] is the section as it is now. */
        class Updated(val section: Section) : SectionChanged()
        /** One thing about the section changed, named by [change] ("followed", "blocked", ...). */
        class Changed(val change: String) : SectionChanged()
    }

    /** Events about sections, for every screen. */
    sealed class SectionEvent(val section: Section) {
        /** Items the user asked to see less of were taken out of [section]. */
        class Filtered(section: Section) : SectionEvent(section)
    }

    /** A source suggested for following in the section. */
    class SuggestedSource(val section: Section) {
        constructor(toc: TocSection) : this(Section(toc))
        constructor(item: ContentDrawerListItemSection) : this(Section(item))
    }

    /** A suggested source as a follow suggestion shows it. */
    class RecommendationItem(private val source: SuggestedSource) {
        fun remoteId(): String? = source.section.remoteId
        fun title(): String? = source.section.title
        fun description(): String? = source.section.description
        /**
         * Followers are always 0, and the image is null when the section has no image URL.
         */
        fun image(): Image? = source.section.imageUrl?.let { Image(it) }
        fun followers(): Int = 0
    }

    /** The sources suggested for following in this section, as follow suggestions. */
    fun getItemRefs(): List<RecommendationItem> = suggestedSources.map { RecommendationItem(it) }

    var meta = Meta()
        private set

    private var itemList: MutableList<FeedItem>? = null

    /** The items loaded so far; null before the first load. */
    val items: List<FeedItem>?
        get() = synchronized(this) { itemList?.toList() }

    /** The groups of the side panel the server sent with the items (see [flipboard.io.ItemCache]). */
    var sidebarGroups: List<flipboard.model.SidebarGroup> = emptyList()

    /** Events of loading the items, see [Event]. */
    @Transient
    val itemEventBus = EventHolder<Event>()

    /**
     * Serialized because changes are pushed both from the io thread of a load and from callers on
     * other threads.
     */
    @Transient
    private val sectionChanges = PublishSubject.create<SectionChanged>().toSerialized()

    val sectionChangedObservable: Observable<SectionChanged>
        get() = sectionChanges

    /** True once a load has finished. */
    var isLoaded = false
        private set

    /** True while a load runs. */
    var isLoading = false
        private set

    /** When the items were last loaded (0: never). */
    var lastUpdated = 0L

    /** The key of the next page of items; null when there is none. */
    var pageKey: String? = null
        private set

    private var neverLoadMore = false

    var suggestedSources: List<SuggestedSource> = emptyList()
        private set

    private var extras: Map<String, Any>? = null

    private var adId = 0
    private var adType: String? = null
    private var referringSection: String? = null
    private var metricValues: AdMetricValues? = null

    val referringAdId: Int
        get() = adId
    val referringAdType: String?
        get() = adType
    val referringSectionId: String?
        get() = referringSection
    /** The ad's metric values when the section was opened from an ad. */
    val adMetricValues: AdMetricValues?
        get() = metricValues

    /**
     * A new TocSection on each read: changing it leaves the section as it is.
     */
    val tocSection: TocSection
        get() = TocSection().also {
            it.remoteid = remoteId
            it.title = title
            it.service = service
            it.feedType = feedType
            it.description = description
            it.imageURL = imageUrl
            it.sourceURL = sourceURL
            it.boardId = boardId
            it.briefingSectionImageUrl = briefingSectionImageUrl
            it.isMember = meta.isMember
            it._private = isPrivate
        }

    fun toTocSection(): TocSection = tocSection

    val headItem: FeedItem?
        get() = items?.firstOrNull()

    val partnerId: String?
        get() = meta.partnerId
    val contentService: String?
        get() = meta.contentService ?: service
    val itemDensityOverride: String?
        get() = meta.itemDensityOverride
    val serverProperties: Map<String, String>?
        get() = meta.serverProperties
    val nglFeedConfig: NglFeedConfig?
        get() = meta.nglFeedConfig
    val themeOverride: String?
        get() = meta.themeOverride
    val useDarkTheme: Boolean
        get() = meta.useDarkTheme
    val profileUserId: String?
        get() = meta.profileUserId
    val profileDisplayName: String?
        get() = meta.profileDisplayName
    val authorUserId: String?
        get() = meta.profileUserId
    val isBlocked: Boolean
        get() = meta.blocked
    val isCommunity: Boolean
        get() = meta.community
    val isCommunityGroup: Boolean
        get() = meta.communityGroup
    val magazineTarget: String?
        get() = meta.magazineTarget
    val isSwitcherDisabled: Boolean
        get() = meta.noSwitcher

    /** Sections opened from the home tab (cover stories). */
    val isHomeTab: Boolean
        get() = remoteId == User.COVER_STORIES_ID

    /** Sections the user has not followed and that were opened from a link. */
    val isHidden: Boolean
        get() = !isInUserToc()

    /** Shows the section among the user's sections ([hidden] false: the user follows it), or takes it out. */
    fun setHidden(hidden: Boolean) {
        // Nothing happens when the section is already followed or unfollowed as asked.
        if (hidden == isHidden) return
        val user = FlipboardManager.instance.user
        if (hidden) user.unfollowSection(this, true, null, null, null) else user.addSection(this)
    }

    val isMagazine: Boolean
        get() = feedType == "magazine"

    fun isProfile(): Boolean = feedType == "profile"

    /** An author's own section: the items are all theirs. */
    fun isAuthorSection(): Boolean = feedType == "author"

    fun isAttributionHidden(): Boolean = meta.hideAttribution

    fun getAttributionOverride(): String? = meta.attributionOverride

    /** Magazines open on a cover; their list starts with the cover as its header. */
    val usesCoverHeader: Boolean
        get() = isMagazine

    /** Topics show their title in capitals over the list. */
    val usesUppercaseHeader: Boolean
        get() = isTopicSection()

    /** The items the reader hid in this section, by id, while the app runs. */
    private val hiddenItemIds = mutableSetOf<String>()

    /** Readers can hide items in any section that is not their own profile. */
    val canHideItems: Boolean
        get() = !isProfile()

    /**
     * Items with no id are never hidden, and setItemHidden ignores them.
     */
    fun isItemHidden(item: FeedItem): Boolean = item.id != null && item.id in hiddenItemIds

    /** Marks the item hidden ([hidden] true) or shown again. */
    fun setItemHidden(item: FeedItem, hidden: Boolean) {
        val id = item.id ?: return
        if (hidden) hiddenItemIds.add(id) else hiddenItemIds.remove(id)
    }

    fun isTopicSection(): Boolean = feedType == "topic"

    /** A section of one item, opened from a post of another section. */
    fun isSubSection(): Boolean = feedType == "item"

    /** Whether the reader can ask for less of an item's kind here: not in profiles and magazines, made by hand. */
    fun supportsShowLess(): Boolean = !isProfile() && !isMagazine

    /** Whether [user] owns this section: their profile, or a magazine or board of theirs. */
    fun isOwner(user: User): Boolean = profileUserId == user.uid || user.magazines.any { it.remoteid == remoteId } ||
            (feedType == "board" && user.sections.any { it.remoteId == remoteId && it.boardId != null })

    fun isPersonalized(): Boolean = meta.personalized

    fun isHeaderSection(): Boolean = remoteId == User.COVER_STORIES_ID

    fun isInUserToc(): Boolean = FlipboardManager.instance.user.sections.any { it.remoteId == remoteId }

    /** Whether [user] can flip (compose) into this section: a magazine of theirs. */
    fun canFlipInto(user: User): Boolean = isMagazine && isOwner(user)

    /** Whether [user] can follow this section: not one of their own, not the home feed, not a single item. */
    fun canFollow(user: User): Boolean = !isOwner(user) && !isHeaderSection() && !isSubSection()

    fun hasSectionId(id: String?): Boolean = id != null && id == remoteId

    fun isSameSection(other: Section?): Boolean = other != null && other.remoteId == remoteId

    /** The section's counts of [type] (e.g. "follower") among its side panel's groups. */
    fun getMetric(type: String): Observable<Metric> =
            Observable.fromIterable(sidebarGroups.flatMap { it.metrics.orEmpty() }.filter { it.type == type })

    /** Whether [sectionLink] leads to this section. */
    fun isSameSection(sectionLink: FeedSectionLink?): Boolean = sectionLink?.remoteid == remoteId

    /** Topic titles are shown as tags ("#news"); other titles as they are. */
    fun shouldFormatTitle(): Boolean = isTopicSection()

    /** Sections never loaded, or whose description changed since, need a load. */
    fun needsUpdate(): Boolean = !isLoaded

    /**
     * False for one-item sections and once the server sent no next page key.
     */
    fun canFetchMore(): Boolean = !neverLoadMore && pageKey != null

    fun findItemById(id: String?): FeedItem? {
        if (id == null) return null
        // Matches a top-level item or one inside a group item. Placed ads are searched only after
        // the feed items, and the latest ad placed with that id wins.
        return items?.firstOrNull { it.getId() == id || it.getItems()?.any { child -> child.getId() == id } == true }
                ?: synchronized(this) { placedAds.lastOrNull { it.getId() == id } }
    }

    /** The ads placed among the section's items on screen; they are not items of the feed, but a screen opened from one finds it by id. */
    private val placedAds = mutableListOf<FeedItem>()

    fun addPlacedAd(item: FeedItem) {
        synchronized(this) { placedAds.add(item) }
    }

    fun hasItems(): Boolean = !items.isNullOrEmpty()

    /** Whether the server has no page of items after those loaded. */
    fun isEndOfFeed(): Boolean = isLoaded && pageKey == null

    /** The section's own copy of the item [id], as last loaded. */
    fun findLatestItem(id: String?): FeedItem? = items?.lastOrNull { it.getId() == id }

    /**
     * Items with no id match only themselves.
     */
    fun containsItem(item: FeedItem): Boolean = items?.any { it === item || (item.getId() != null && it.getId() == item.getId()) } == true

    /** When an item of the section was last opened from outside the app (a widget, a link); 0: never. */
    var lastItemOpenedTime = 0L
        private set

    fun markItemOpened() {
        lastItemOpenedTime = System.currentTimeMillis()
    }

    /** The items, one after the other, as they are now. */
    fun itemsObservable(): Observable<FeedItem> = Observable.fromIterable(items ?: emptyList())

    fun addItems(newItems: List<FeedItem>) {
        synchronized(this) {
            // The list is created when missing and never replaced here, unlike in onPageLoaded.
            // Its ItemAdded events always say isLoadMore false.
            val list = itemList ?: mutableListOf<FeedItem>().also { itemList = it }
            list.addAll(newItems)
        }
        newItems.forEach { itemEventBus.post(Event.ItemAdded(it, false)) }
    }

    fun removeItem(item: FeedItem) {
        synchronized(this) { itemList?.remove(item) }
        // Filtered is posted even when the item was not in the list.
        sectionEventsBus.post(SectionEvent.Filtered(this))
    }

    /** Forgets the loaded items, so the next showing loads them again. */
    fun clearItems() {
        synchronized(this) {
            itemList = null
            pageKey = null
            isLoaded = false
        }
        // With lastUpdated at 0, the next refreshSection counts the section as stale, even with
        // onlyIfStale.
        lastUpdated = 0L
    }

    /** Set while the user personalises this board; the board's items change on the server meanwhile. */
    var isPersonalizing = false
        private set

    private var changedOnServer = false

    fun setPersonalizing(personalizing: Boolean) {
        isPersonalizing = personalizing
        // Ending a personalisation marks the board changed. The next finished load
        // (onLoadFinished) clears it again.
        if (!personalizing) {
            changedOnServer = true
        }
    }

    /** Whether the board was personalised since its items were last fetched. */
    fun needsSync(): Boolean = changedOnServer

    /** Marks the section as changed (or not) since its items were last fetched ([needsSync]). */
    fun setChanged(changed: Boolean) {
        changedOnServer = changed
    }

    fun setSuggestedSources(sources: List<SuggestedSource>) {
        suggestedSources = sources
        meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        // The time is kept on the meta, and onPageLoaded carries it over to the next meta.
        sectionChanges.onNext(SectionChanged.Changed("suggested_sources"))
    }

    fun setExtras(extras: Map<String, Any>?) {
        this.extras = extras
    }

    fun setAdId(id: Int) {
        adId = id
    }

    fun setAdType(type: String?) {
        adType = type
    }

    fun setReferringSectionId(id: String?) {
        referringSection = id
    }

    fun setAdMetricValues(values: AdMetricValues?) {
        metricValues = values
    }

    internal fun onLoadStarted(loadMore: Boolean) {
        isLoading = true
        itemEventBus.post(Event.Started(loadMore))
    }

    /** Takes one page of the server's answer: the section's description and its items. */
    internal fun onPageLoaded(newMeta: Meta?, newTitle: String?, newImageUrl: String?, newItems: List<FeedItem>, nextPageKey: String?, loadMore: Boolean) {
        val metaChanged = newMeta != null
        synchronized(this) {
            if (newMeta != null) {
                // The server's meta never carries this device-side time, so it is copied over;
                // without this, every page load would reset it to 0.
                newMeta.lastShownFollowDiscoveryTimeMillis = meta.lastShownFollowDiscoveryTimeMillis
                meta = newMeta
            }
            newTitle?.let { title = it }
            newImageUrl?.let { imageUrl = it }
            // A first page replaces the list. A later page appends to it, unless no list exists
            // yet.
            if (!loadMore || itemList == null) {
                itemList = mutableListOf()
            }
            itemList!!.addAll(newItems)
            pageKey = nextPageKey
        }
        // Events are posted after the lock is released, so observers reading the section never
        // wait on it.
        newItems.forEach { itemEventBus.post(Event.ItemAdded(it, loadMore)) }
        if (metaChanged) {
            sectionChanges.onNext(SectionChanged.Updated(this))
        }
    }

    internal fun onLoadFinished(loadMore: Boolean) {
        isLoading = false
        // A finished load has the server's current items, so needsSync turns false.
        changedOnServer = false
        isLoaded = true
        // refreshSection measures staleness from this time.
        lastUpdated = System.currentTimeMillis()
        itemEventBus.post(Event.Finished(loadMore))
    }

    internal fun onLoadFailed(error: Throwable, loadMore: Boolean) {
        isLoading = false
        // A failed load keeps isLoaded, the items and pageKey as they were. Only isLoading is
        // cleared.
        itemEventBus.post(Event.Failed(error, loadMore))
    }

    internal fun onLoadEvent(event: Event) {
        itemEventBus.post(event)
    }

    /**
     * What [addObserver]'s observers are told of a load of the items: IN_PROGRESS with true when it
     * starts and false when it ends, EXCEPTION with the error of a failed load, then END_UPDATE.
     */
    enum class Message { IN_PROGRESS, EXCEPTION, END_UPDATE }

    @Transient
    private val observers = HashMap<Observer<Section, Message, Any>, Disposable>()

    /** Tells [observer] of each load of the items from now on, until [removeObserver]. */
    fun addObserver(observer: Observer<Section, Message, Any>) {
        val subscription = itemEventBus.events().subscribe { event ->
            when (event) {
                is Event.Started -> observer.update(this, Message.IN_PROGRESS, true)
                is Event.Finished, is Event.Skipped, is Event.Cancelled, is Event.Failed -> {
                    // Order for a failed load: EXCEPTION, then IN_PROGRESS false, then END_UPDATE.
                    // Skipped and Cancelled end a load like Finished does. Pending, ItemAdded and
                    // the rest tell nothing.
                    if (event is Event.Failed) {
                        observer.update(this, Message.EXCEPTION, event.error)
                    }
                    observer.update(this, Message.IN_PROGRESS, false)
                    observer.update(this, Message.END_UPDATE, event.isLoadMore)
                }
                else -> Unit
            }
        }
        // put returns the subscription the same observer had before, which is then disposed.
        // Adding an observer twice still tells it each event once.
        synchronized(observers) { observers.put(observer, subscription) }?.dispose()
    }

    fun removeObserver(observer: Observer<Section, Message, Any>) {
        synchronized(observers) { observers.remove(observer) }?.dispose()
    }

    /** The item the server marked as the section's cover, if it is loaded. */
    fun getCoverItem(): FeedItem? = items?.firstOrNull { it.isSectionCover }

    /** The section's own picture. */
    fun getCoverImage(): Image? = imageUrl?.let { Image(it) }

    /** The section as the server described it: its link fields, its meta and the items loaded. */
    fun getRawData(): Map<String, Any?> = linkedMapOf(
            "remoteid" to remoteId,
            "feedType" to feedType,
            "title" to title,
            "service" to service,
            "imageURL" to imageUrl,
            "private" to isPrivate,
            "description" to description,
            "pageKey" to pageKey,
            "meta" to meta,
            "items" to items)

    override fun toString(): String = "Section($remoteId, $title)"

    companion object {
        /** Events about sections for every screen, see [SectionEvent]. */
        @JvmStatic
        val sectionEventsBus = EventHolder<SectionEvent>()

        @JvmStatic
        fun fromSectionLink(link: ValidSectionLink): Section =
                Section(link.remoteid, link.feedType, link.title, link.service, link.image?.let { it.largeURL ?: it.mediumURL ?: it.originalURL ?: it.smallURL }, link.isPrivate).also {
                    it.description = link.description
                    it.meta.profileUserId = link.userID
                }

        /** The URL to show for an image: the large size when there is one. */
        private fun imageOf(image: Image?): String? =
                image?.let { it.largeURL ?: it.mediumURL ?: it.originalURL ?: it.smallURL }
    }
}
