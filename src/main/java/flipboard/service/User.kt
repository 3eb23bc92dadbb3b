package flipboard.service

import app.rx.EventHolder
import app.util.Callback
import flipboard.io.UserDataCache
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.model.UserState
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * The user of this device: its accounts, the sections it follows (its table of contents), its
 * magazines and its state (muted authors and sources). Kept on disk per user id and synced with the
 * server through [FlapClient].
 */
class User(uid: String?) {

    /** The server's id of this user; [NO_UID] until the server has given one. */
    val uid: String = uid ?: NO_UID

    enum class SyncStatus { SYNC_STARTED, SYNC_SUCCEEDED, SYNC_FAILED }

    enum class FeedItemEventType { DISINTEREST, OFF_TOPIC, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE }

    class FeedItemEvent(val type: FeedItemEventType, val item: FeedItem)

    /** A change to a group item (a package of items) that pages showing it must redraw. */
    class GroupChanged(user: User, val target: FeedItem) : UserEvent(user)

    /** Work to run on the user once its saved state is loaded; true means the user changed. */
    interface Task {
        fun run(): Boolean
    }

    private val accounts = LinkedHashMap<String, Account>()
    var readLaterServices: List<UserService> = emptyList()
        private set
    private val followed = mutableListOf<Section>()
    private val tempSections = mutableListOf<Section>()
    private var ownMagazines: List<Magazine> = emptyList()
    private var otherMagazines: List<Magazine> = emptyList()
    private var state = UserState()

    /** The user's settings kept on the server (muted authors and sources). */
    fun getState(): UserState = state
    private var lastSyncTime = 0L
    private var loaded = false
    private val tasks = mutableListOf<Task>()
    private var syncCallback: Callback<User, SyncStatus, Any>? = null
    /** The sections were reordered here and the order is not on the server yet. */
    private var orderPending = false

    /** Item events of this user (show less, flag, mute) for the screens showing the item. */
    val feedItemEvents = EventHolder<FeedItemEvent>()

    /** Set while a login was asked for and has not completed. */
    var isLoginPending = false

    /** State changes not yet sent to the server. */
    var pendingState: UserState? = null

    var unreadNotifications = 0
        private set

    /** The user has seen the notifications: the unread count drops to 0. */
    fun markNotificationsRead() {
        // The event is posted only when the count actually changes.
        if (unreadNotifications != 0) {
            unreadNotifications = 0
            eventBus.post(UnreadNotificationsUpdated(this))
        }
    }

    /** The table of contents: the cover stories (the header section) first, then the followed sections in the user's order. */
    val sections: List<Section>
        get() = synchronized(followed) { listOf(coverStories) + followed }

    /** The user's cover stories: the mix of the followed sections. */
    val coverStories: Section = Section(COVER_STORIES_ID, "coverstories", null, "flipboard", null, false)

    /** The user's notifications, as a section. */
    val notificationsSection: Section = Section(NOTIFICATIONS_ID, "notifications", null, "flipboard", null, true)

    /** The magazines this user owns. */
    val magazines: List<Magazine>
        get() = ownMagazines

    /** Magazines of other users that this user contributes to. */
    val contributorMagazines: List<Magazine>
        get() = otherMagazines

    /** Every magazine the profile lists: own ones first, then those contributed to. */
    val magazineGroups: List<Magazine>
        get() = ownMagazines + otherMagazines

    /** The read-later service the user signed in to, if any. */
    val readLaterService: String?
        get() = readLaterServices.firstOrNull()?.service

    /** True once the server knows this user (an account or an anonymous user with an id). */
    val isLoggedIn: Boolean
        get() = uid != NO_UID

    fun getAccount(service: String?): Account? = synchronized(accounts) { accounts[service] }

    fun hasAccount(): Boolean = getAccount("flipboard") != null

    /** The accounts of the user, the one of the app ("flipboard") and those of other services. */
    val accountList: List<Account>
        get() = synchronized(accounts) { accounts.values.toList() }

    /**
     * Anonymous means having no "flipboard" account, which is not the same as isLoggedIn: an
     * anonymous user can still have a server id.
     */
    fun isAnonymous(): Boolean = !hasAccount()

    /** A line about this user for crash reports: id, whether signed in, the services and sections. */
    fun getInfo(): String = "uid: $uid, signed in: $isLoggedIn, services: ${accounts.keys.joinToString()}, sections: ${followed.size}"

    fun hasServiceAccount(sectionId: String?): Boolean = serviceOf(sectionId)?.let { getAccount(it) } != null

    fun getServiceAccountId(service: String?): String? = getAccount(service)?.userService?.userid

    /** Testers of early builds are marked in the settings. */
    fun isFleaTester(): Boolean = FlipboardManager.instance.sharedPreferences.getBoolean("flea_tester", false)

    fun isBriefingUser(): Boolean = getAccount("briefing") != null

    /** Sections followed but never loaded, as right after topics were picked. */
    fun hasFreshlyPickedSections(): Boolean = synchronized(followed) { followed.any { it.lastUpdated == 0L } }

    /** Whether the user's data is older than the refresh interval. */
    fun isExpired(now: Long): Boolean = now - lastSyncTime > REFRESH_INTERVAL_MILLIS

    fun paywallStatus(service: String?): String = if (getAccount(service) != null) "signed_in" else "signed_out"

    fun paywallAccessLevel(service: String?): String = getAccount(service)?.userService?.accessLevel ?: "none"

    fun setServices(services: List<UserService>?, readLater: List<UserService>?) {
        // The accounts before and after are copied under the lock, so the events below are posted
        // outside it.
        val (before, after) = synchronized(accounts) {
            val before = HashMap(accounts)
            accounts.clear()
            services?.forEach { s -> s.service?.let { accounts[it] = Account(s) } }
            before to HashMap(accounts)
        }
        readLaterServices = readLater ?: emptyList()
        User.eventBus.post(ProfileUpdated(this))
        // Each account signed in to or out of is told on its own.
        (after.keys - before.keys).forEach { User.eventBus.post(AccountChanged(this, after.getValue(it))) }
        (before.keys - after.keys).forEach { User.eventBus.post(AccountChanged(this, before.getValue(it))) }
    }

    fun setMagazines(list: List<Magazine>?) {
        val all = list ?: emptyList()
        // A magazine with no author id counts as the user's own, so each magazine lands in exactly
        // one of the two lists.
        ownMagazines = all.filter { it.author?.userid == null || it.author?.userid == uid }
        otherMagazines = all.filter { it.author?.userid != null && it.author?.userid != uid }
        UserDataCache.update(all)
        User.eventBus.post(MagazinesChanged(this))
    }

    /** The magazine [remoteId] among those the user owns or contributes to, with or without its "auth/" prefix. */
    fun getMagazine(remoteId: String?): Magazine? {
        // "auth/x" and "x" name the same magazine; a null id finds none.
        val stripped = remoteId?.removePrefix("auth/") ?: return null
        return magazineGroups.firstOrNull { it.remoteid?.removePrefix("auth/") == stripped }
    }

    /** Adds a magazine the user just made to the user's own, first. */
    fun addMagazine(magazine: Magazine) {
        // A magazine already listed with the same id is dropped first, so it is kept once, at the
        // front.
        ownMagazines = listOf(magazine) + ownMagazines.filterNot { it.remoteid == magazine.remoteid }
        UserDataCache.update(magazineGroups)
        User.eventBus.post(MagazinesChanged(this))
    }

    fun findSectionById(remoteId: String?): Section? {
        if (remoteId == null) return null
        // The cover stories and notifications are never in the followed list, so they are matched
        // before it.
        if (coverStories.remoteId == remoteId) return coverStories
        if (notificationsSection.remoteId == remoteId) return notificationsSection
        synchronized(followed) {
            followed.firstOrNull { it.remoteId == remoteId }?.let { return it }
            // The temporary sections share the lock of the followed ones.
            return tempSections.firstOrNull { it.remoteId == remoteId }
        }
    }

    /** The section with this id: followed, opened before, or made now (and kept as a temporary one). */
    fun getSectionById(remoteId: String): Section =
            findOrCreateSection(remoteId, null, null, serviceOf(remoteId) ?: "flipboard", null, false)

    /** The section [link] names: the user's own when the user has it, else one kept for it. */
    fun getSectionByLink(link: FeedSectionLink): Section =
            findOrCreateSection(link.remoteid, link.title, link.description, link.service, null, false)

    fun findOrCreateSection(remoteId: String, title: String?, description: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section {
        // A section found is returned as it is; the title, description, service and image given
        // are then ignored.
        findSectionById(remoteId)?.let { return it }
        val section = Section(remoteId, null, title, service, imageUrl, isPrivate)
        section.description = description
        addTempSection(section)
        return section
    }

    /** Keeps a section that was opened but is not followed, so it is found again by its id. */
    fun addTempSection(section: Section) {
        synchronized(followed) {
            if (tempSections.none { it.remoteId == section.remoteId }) {
                tempSections.add(section)
            }
        }
    }

    /** Follows [section], at the end of the list, on the server too. */
    fun addSection(section: Section): Boolean = addSection(section, true, true, null, null)

    fun addSection(section: Section, followOnServer: Boolean, notify: Boolean, navFrom: String?, usageExtras: Map<String, Any>?): Boolean =
            addSection(section, -1, followOnServer, notify, navFrom, usageExtras)

    /**
     * Follows [section], at [index] of the list (a negative index appends). [followOnServer] sends the
     * follow to the server; [notify] saves the user and tells the screens, so a batch passes it on its
     * last section only. Returns false when the section was followed already.
     */
    fun addSection(section: Section, index: Int, followOnServer: Boolean, notify: Boolean, navFrom: String?, usageExtras: Map<String, Any>?): Boolean {
        synchronized(followed) {
            // A section followed already changes nothing: no server call, no event, no save.
            if (followed.any { it.remoteId == section.remoteId }) {
                return false
            }
            // A temporary section that becomes followed leaves the temporary list, so it is kept
            // in one place only.
            tempSections.removeAll { it.remoteId == section.remoteId }
            // An index past the end appends, as a negative one does; for example, index 7 with 3
            // sections followed appends.
            if (index < 0 || index > followed.size) followed.add(section) else followed.add(index, section)
        }
        if (followOnServer) {
            FlipboardManager.instance.flapClient.network
                    .follow(listOf(section.remoteId), navFrom)
                    .subscribeOn(Schedulers.io())
                    .subscribe({ if (notify) homeChanged() }, { error -> android.util.Log.w("flipboard", "follow failed: $error") })
        }
        User.eventBus.post(SectionFollowed(this, section))
        if (notify) {
            sectionsChanged(true, !followOnServer)
        }
        return true
    }

    /** [unfollowMetric], the unfollow metric of the ad the section was opened from, goes to the ad server with the unfollow. */
    fun unfollowSection(section: Section, unfollowOnServer: Boolean, navFrom: String?, unfollowMetric: String?, callback: Callback<User, Section, Any>?): Boolean {
        // Every copy with this id is removed; false when none was followed, and then nothing is
        // sent or saved.
        val removed = synchronized(followed) { followed.removeAll { it.remoteId == section.remoteId } }
        if (!removed) return false
        if (unfollowOnServer) {
            // The ad metric is logged before the unfollow is sent, whether or not the server takes
            // it.
            AdManager2.logAdMetric(unfollowMetric, null, false, false)
            FlipboardManager.instance.flapClient.network
                    .unfollow(listOf(section.remoteId), navFrom)
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        callback?.onResult(this, section, it)
                        homeChanged()
                    }, { error -> callback?.onResult(this, section, error) })
        }
        sectionsChanged(true, !unfollowOnServer)
        return true
    }

    /** Moves a followed section from one place of [sections] to another; the header section at 0 stays. */
    fun moveSection(from: Int, to: Int, saveOnServer: Boolean) {
        synchronized(followed) {
            // [from] and [to] count the header section at 0, so the followed index is one less.
            // For example, with sections [cover, A, B, C], moveSection(3, 1) gives followed [C, A,
            // B].
            if (from !in 1..followed.size || to < 1) return
            val section = followed.removeAt(from - 1)
            // A [to] past the end moves the section to the last place.
            followed.add(minOf(to - 1, followed.size), section)
        }
        if (saveOnServer) {
            sendOrder()
        } else {
            // It goes to the server with the next table of contents fetched.
            orderPending = true
        }
        sectionsChanged(false, !saveOnServer)
    }

    /** Sends the order of the followed sections to the server, which numbers them so. */
    fun sendOrder() {
        FlipboardManager.instance.flapClient.network
                .moveSection(synchronized(followed) { followed.map { it.remoteId } })
                .subscribeOn(Schedulers.io())
                .subscribe({ homeChanged() }, { error -> android.util.Log.w("flipboard", "move failed: $error") })
    }

    fun muteAuthors(authors: List<UserState.MutedAuthor>) {
        state.mutedAuthors.addAll(authors)
        stateChanged()
    }

    /** Shows no more items from the source [domain]; the server learns it with the user's state. */
    fun muteDomain(domain: String?) {
        // Nothing is saved or sent when the domain is null or already muted.
        if (domain == null || domain in state.mutedSourceDomains) return
        state.mutedSourceDomains.add(domain)
        stateChanged()
    }

    fun unmuteSources(domains: List<String?>) {
        state.mutedSourceDomains.removeAll { it in domains }
        stateChanged()
    }

    /** Counts one more like (or one less), shown on the profile until the server's counts arrive. */
    fun onLikeChanged(liked: Boolean) {
        bumpLocalCount("local_like_count", if (liked) 1 else -1)
    }

    fun onItemFlipped(flipped: Boolean) {
        bumpLocalCount("local_flip_count", if (flipped) 1 else -1)
    }

    private fun bumpLocalCount(key: String, delta: Int) {
        val prefs = FlipboardManager.instance.sharedPreferences
        // The count never drops below 0: at 0, one less stays 0.
        prefs.edit().putInt(key, maxOf(0, prefs.getInt(key, 0) + delta)).apply()
        User.eventBus.post(LocalCountsUpdated(this))
    }

    fun addTask(task: Task) {
        // Queuing and reading [loaded] share a lock with load(), so a task is either queued before
        // load() takes the queue, or run here; it is never lost or run twice.
        val runNow = synchronized(tasks) {
            if (!loaded) tasks.add(task)
            loaded
        }
        // The task runs on the caller's thread; the user is saved only when the task reports a
        // change.
        if (runNow && task.run()) {
            save()
        }
    }

    /** Sends [state] to the server; the answer is the state the server keeps. */
    fun upsync(state: UserState): Observable<UserState> {
        return FlipboardManager.instance.flapClient.network.updateState(JsonUtils.toJson(state))
                .doOnNext { saved ->
                    this.state = saved
                    save()
                }
    }

    /** The callback told about each sync of this user (one at a time; null removes it). */
    fun observeSync(callback: Callback<User, SyncStatus, Any>?) {
        syncCallback = callback
    }

    /** Fetches the user's table of contents from the server: sections, magazines, unread count. */
    fun sync() {
        // SYNC_STARTED is reported on the calling thread; the result is posted through
        // FlipboardManager. The callback is read when the result arrives, so one set in the
        // meantime gets it.
        syncCallback?.onResult(this, SyncStatus.SYNC_STARTED, null)
        FlipboardManager.instance.flapClient.network.getToc()
                .subscribeOn(Schedulers.io())
                .subscribe({ toc ->
                    applyToc(toc)
                    FlipboardManager.instance.post { syncCallback?.onResult(this, SyncStatus.SYNC_SUCCEEDED, null) }
                }, { error ->
                    FlipboardManager.instance.post { syncCallback?.onResult(this, SyncStatus.SYNC_FAILED, error) }
                })
    }

    /** Takes the server's table of contents, keeping the loaded sections that stay, and saves the user. */
    fun applyToc(toc: UserTocResponse) {
        // Read once, before the list is rebuilt; it is cleared only after the order is sent.
        val keepOrder = orderPending
        synchronized(followed) {
            // A section still listed keeps its loaded object, matched by id; new ones are made
            // from the server's entry.
            val old = followed.associateBy { it.remoteId }
            // A reorder made here and not yet on the server outlasts the server's list.
            val order = followed.map { it.remoteId }
            followed.clear()
            toc.sections?.forEach { entry -> followed.add(old[entry.remoteid] ?: Section(entry)) }
            // Sections the local order lacks sort after it, in the server's order, since sortBy is
            // stable. For example, local [B, A] and server [A, C, B] give [B, A, C].
            if (keepOrder) followed.sortBy { order.indexOf(it.remoteId).takeIf { i -> i >= 0 } ?: order.size }
        }
        if (keepOrder) {
            orderPending = false
            // The local order goes back to the server, so both sides agree.
            sendOrder()
        }
        // When the answer has no magazines, the ones held stay.
        toc.magazines?.let { setMagazines(it) }
        if (unreadNotifications != toc.unreadNotificationsCount) {
            unreadNotifications = toc.unreadNotificationsCount
            User.eventBus.post(UnreadNotificationsUpdated(this))
        }
        // isExpired counts the refresh interval from here.
        lastSyncTime = System.currentTimeMillis()
        save()
        User.eventBus.post(SectionsChanged(this, true))
    }

    /** Forgets everything this user kept on the device. */
    fun reset() {
        synchronized(followed) {
            followed.clear()
            tempSections.clear()
        }
        synchronized(accounts) { accounts.clear() }
        ownMagazines = emptyList()
        otherMagazines = emptyList()
        state = UserState()
        pendingState = null
        // Only this uid's file is deleted; a later save() writes it again.
        stateFile().delete()
        User.eventBus.post(LoggedOut(this))
    }

    /**
     * Tells the screens; the home, which fetches the list again from the server, is told when
     * [notifyHome], else once the server has the change ([homeChanged]).
     */
    private fun sectionsChanged(contentsChanged: Boolean, notifyHome: Boolean = true) {
        save()
        User.eventBus.post(SectionsChanged(this, contentsChanged))
        if (notifyHome) {
            homeChanged()
        }
    }

    private fun homeChanged() {
        flipboard.io.NetworkProvider.homeEvents.post(flipboard.io.NetworkProvider.HomeEvent.SectionsChanged)
    }

    /** Saves the changed state; it goes to the server now, or (for a user the server does not know yet) later. */
    private fun stateChanged() {
        save()
        // A user without a server id keeps the change in [pendingState] to send later.
        if (isLoggedIn) {
            upsync(state)
                    .subscribeOn(Schedulers.io())
                    .subscribe({ }, { error ->
                        pendingState = state
                        android.util.Log.w("flipboard", "state not sent: $error")
                    })
        } else {
            pendingState = state
        }
    }

    /**
     * One file per uid; every user without a server id shares the file of NO_UID.
     */
    private fun stateFile(): File = File(FlipboardManager.instance.appContext.filesDir, "user_$uid.json")

    /** What is kept on disk for a user. */
    private class Saved {
        var services: List<UserService>? = null
        var readLaterServices: List<UserService>? = null
        var magazines: List<Magazine>? = null
        var sections: List<TocSection>? = null
        var state: UserState? = null
        var unreadNotifications = 0
        var lastSyncTime = 0L
    }

    /** Writes the user to its file. */
    @Synchronized
    fun save() {
        val saved = Saved()
        saved.services = synchronized(accounts) { accounts.values.map { it.userService } }
        saved.readLaterServices = readLaterServices
        // Both lists are saved as one; load() splits them again by author through setMagazines.
        saved.magazines = ownMagazines + otherMagazines
        saved.sections = synchronized(followed) { followed.map { it.toTocSection() } }
        saved.state = state
        saved.unreadNotifications = unreadNotifications
        saved.lastSyncTime = lastSyncTime
        stateFile().writeText(JsonUtils.toJson(saved))
    }

    /**
     * Reads the user from its file (unless [fromFile] is false, for a user just made from a server
     * answer), then runs the tasks that waited for it.
     */
    @Synchronized
    fun load(fromFile: Boolean = true) {
        val file = stateFile()
        // A missing or unreadable file leaves the user as it is, but the user is still marked
        // loaded and the waiting tasks run.
        if (fromFile && file.exists()) {
            JsonUtils.fromJson(file.readText(), Saved::class.java)?.let { saved ->
                synchronized(accounts) {
                    accounts.clear()
                    saved.services?.forEach { s -> s.service?.let { accounts[it] = Account(s) } }
                }
                readLaterServices = saved.readLaterServices ?: emptyList()
                // This also updates UserDataCache and posts MagazinesChanged during the load.
                setMagazines(saved.magazines)
                synchronized(followed) {
                    followed.clear()
                    saved.sections?.forEach { followed.add(Section(it)) }
                }
                state = saved.state ?: UserState()
                unreadNotifications = saved.unreadNotifications
                lastSyncTime = saved.lastSyncTime
            }
        }
        val waiting = synchronized(tasks) {
            loaded = true
            // The queue is taken and cleared under the lock; the tasks run outside it.
            tasks.toList().also { tasks.clear() }
        }
        // map runs every task before any() looks, so no task is skipped, and the user is saved
        // once if any task changed it.
        if (waiting.map { it.run() }.any { it }) {
            save()
        }
    }

    companion object {
        const val NO_UID = "0"
        const val COVER_STORIES_ID = "auth/flipboard/coverstories"
        const val NOTIFICATIONS_ID = "auth/flipboard/notifications"
        /**
         * One hour: 60 * 60 * 1000 = 3,600,000 ms.
         */
        private const val REFRESH_INTERVAL_MILLIS = 60 * 60 * 1000L

        /** Events about users: sections followed or changed, profile and counts updated, log out. */
        @JvmField
        val eventBus = EventHolder<UserEvent>()

        /** The service of a section id of the form "auth/<service>/...", else null. */
        @JvmStatic
        fun serviceOf(sectionId: String?): String? {
            if (sectionId == null || !sectionId.startsWith("auth/")) return null
            // For example, "auth/flipboard/coverstories" gives "flipboard" and "auth/twitter"
            // gives "twitter", while "auth//x" gives null.
            return sectionId.substring(5).substringBefore('/').takeIf { it.isNotEmpty() }
        }
    }
}
