package flipboard.service

import io.reactivex.Observable
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.onboarding.OnboardingUtil
import app.util.Callback
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.io.NetworkClient
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.UserInfo
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's core: context, settings, the signed-in user, the network client and the API client.
 * Created once per process by [flipboard.app.CoreInitializer.initialize].
 */
class FlipboardManager private constructor(context: Context) {

    /**
     * Chosen once, in the constructor, from isTablet; the home mode never changes while the
     * process runs.
     */
    enum class HomeMode {
        /** Phone: swipeable carousel of the followed sections. */
        HOME_CAROUSEL,
        /** Large screen: grid of the followed sections. */
        HOME_TABLET
    }

    /** Steps reported to the callback of [applyUserInfo]. */
    enum class LoginStep {
        /** The user and the followed sections of the account are in place. */
        SYNCED,
        /** The user is in place, but its sections could not be fetched. */
        SYNC_FAILED
    }

    /** Identity of the device and the app, sent with ad requests. */
    class DeviceInfo(private val versionName: String) {
        fun getDevice(): String = Build.DEVICE
        fun getModel(): String = Build.MODEL
        fun getVersion(): String = versionName
    }

    val appContext: Context = context.applicationContext

    /** The app's settings: the same store as [GlobalPrefs.getGlobalSharedPrefs] ("flipboard_settings"). */
    val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    /**
     * Everything touching ready and whenReady goes through this handler, so they are only read and
     * written on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread: background tasks run one at a time in the order given, so a save queued after
     * the startup load runs after it.
     */
    private val background: ExecutorService = Executors.newSingleThreadExecutor()

    /** Made on first use, once [instance] can be asked for (it reads the startup settings). */
    val networkManager: NetworkClient by lazy {
        NetworkClient(
                sharedPreferences,
                DebugLogger(flipboard.util.Logger.main),
                NetworkPauseCheck,
                listOf<Interceptor>(flipboard.io.RequestLogStore.interceptor),
                listOf<Interceptor>(),
                appContext
        )
    }

    /** The app's API client; its base URL is the `server_baseurl` setting. */
    val flapClient: FlapClient by lazy { FlapClient(networkManager.httpClient, sharedPreferences) }

    /** The magazines to flip into and the pictures to flip, for the compose screen. */
    val composeHelper = ComposeHelper()

    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(appContext)

    /** Pings the tracking URLs of ads. */
    val trackingClient: TrackingClient by lazy { TrackingClient(networkManager.httpClient) }

    /**
     * Set in init before anything can read it; setUser replaces it afterwards.
     */
    private var currentUser: User

    /** The user of this device: signed in, anonymous, or not yet created on the server. */
    val user: User
        get() = currentUser

    /** Large screens (smallest width 600dp and more) get the tablet home and free rotation. */
    val isTablet: Boolean = appContext.resources.configuration.smallestScreenWidthDp >= 600

    /** The reader turned the ads off ("enable_ads" in the settings). */
    val isAdsDisabled: Boolean
        get() = !sharedPreferences.getBoolean("enable_ads", true)

    /** The device shows its dark (night) mode. */
    val isNightMode: Boolean
        get() = (appContext.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * smallestScreenWidthDp does not change with orientation, so turning the device never switches
     * the home mode.
     */
    val homeMode: HomeMode = if (isTablet) HomeMode.HOME_TABLET else HomeMode.HOME_CAROUSEL

    /** Phones are held in portrait; large screens follow the device. */
    val canRotate: Boolean = isTablet

    /** Sections are shown with pull-to-refresh pages when the home is the carousel. */
    val isCarouselEnabled: Boolean = homeMode == HomeMode.HOME_CAROUSEL

    /** Devices the system reports as low on memory are warned that the app may not run well. */
    val isCompatibleDevice: Boolean = !(appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice

    /** Set while a screen transition runs, so taps on items are dropped. */
    @Volatile
    var isBusy = false

    /** The briefing flavour of the app (a build setting in the resources). */
    val isBriefingPlus: Boolean = appContext.resources.getBoolean(flipboard.app.R.bool.is_briefing_plus)

    /** True until the first launch has been completed (see [saveState]). */
    var isFirstLaunch: Boolean
        get() = sharedPreferences.getBoolean("first_launch", true)
        set(value) = sharedPreferences.edit().putBoolean("first_launch", value).apply()

    /** Set while a signed-in session was handed to this device; cleared on log out. */
    var isLoggedIn: Boolean
        get() = sharedPreferences.getBoolean("logged_in", false)
        set(value) = sharedPreferences.edit().putBoolean("logged_in", value).apply()

    val isScrubberEnabled: Boolean
        get() = sharedPreferences.getBoolean("show_page_scrubber", false)

    val isAltAdUnit: Boolean
        get() = sharedPreferences.getBoolean("use_alt_ad_unit", false)

    val isButtonEnabled: Boolean
        get() = ServiceConfig.current.enableButton

    /**
     * Read and written only on the main thread (through post), which is why neither needs a lock.
     */
    private var ready = false
    private val whenReady = mutableListOf<() -> Unit>()

    /** Where the current launch came from ("app_icon", "widget", ...). */
    var launchSource: String? = null
        /**
         * Also stored as "last_launch_source" by setLaunchSource.
         */
        private set

    /** The item on screen and its section, reported with crash attachments. */
    var currentSection: Section? = null
        private set
    var currentItem: FeedItem? = null
        private set

    /** Where the user was last, reported with crash reports. */
    val navigationState = NavigationState()

    /** The kind of app this build is, as the usage events name it. */
    enum class AppMode(val mode: String) {
        NORMAL("normal"),
        BRIEFING_PLUS("briefing_plus")
    }

    val appMode: AppMode
        get() = if (isBriefingPlus) AppMode.BRIEFING_PLUS else AppMode.NORMAL

    /** A content guide edition: the locale whose sections the guide offers. */
    class Edition(val locale: String?)

    /** The edition the user picked (setting "content_guide_edition"); null for the device's locale. */
    val currentEdition: Edition?
        get() = sharedPreferences.getString("content_guide_edition", null)?.let { Edition(it) }

    /** The app version that made the first launch complete (see [saveState]). */
    val activatedVersion: String?
        get() = sharedPreferences.getString("activated_version", null)

    /**
     * The id setUser stored in "user_settings", or null when none was stored.
     */
    init {
        val uid = globalUserPrefs().getString("uid", null)
        currentUser = User(uid)
    }

    /**
     * A store of its own, apart from "flipboard_settings".
     */
    private fun globalUserPrefs(): SharedPreferences = appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE)

    /** Loads the saved state of the user and marks the manager ready. */
    private fun start() {
        // The load runs off the main thread; only the result is posted back.
        runInBackground {
            currentUser.load()
            post {
                // Set before the queued actions run, so an action that calls runWhenReady again
                // runs at once on a later post instead of being added to the list being drained.
                ready = true
                // A copy is run so the list can be cleared first; actions run in the order they
                // were queued.
                val actions = whenReady.toList()
                whenReady.clear()
                actions.forEach { it() }
            }
        }
    }

    /** Runs [runnable] on the main thread, after what is queued there already. */
    fun post(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    /** Phones show one column of items: the compact layout (related items after an article, ...). */
    val isCompactLayout: Boolean
        get() = !isTablet

    /** Whether two fingers pinching an item's page together close it (setting "pinch_to_close"). */
    val isPinchToCloseEnabled: Boolean
        get() = sharedPreferences.getBoolean("pinch_to_close", true)

    /** In read-only mode (setting "read_only_mode") taps on an item's pictures do nothing. */
    val isReadOnlyMode: Boolean
        get() = sharedPreferences.getBoolean("read_only_mode", false)

    /** In preview mode (setting "preview_mode") the app is shown, not used: item pictures do not open. */
    val isPreviewMode: Boolean
        get() = sharedPreferences.getBoolean("preview_mode", false)

    /** Whether [service] lets readers see only a few of its articles before they sign in to it. */
    fun isMeteredService(service: String?): Boolean = service != null && getConfigService(service).meteringFreeArticles > 0

    /** Marks [item] of [section] read; a null item marks nothing. */
    fun markRead(section: Section?, item: FeedItem?) {
        item?.setRead(true)
    }

    /** Finds the items related to an item, for the page after it. */
    val relatedItemsService: RelatedItemsService by lazy { RelatedItemsService() }

    /**
     * The delay is in milliseconds; [runnable] runs on the main thread.
     */
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    /**
     * Shares the single background thread, so a long task holds up every task queued after it.
     */
    fun runInBackground(runnable: Runnable) {
        background.execute(runnable)
    }

    /** Runs [action] on the main thread once the user's saved state has been loaded. */
    fun runWhenReady(action: () -> Unit) {
        // ready is checked inside the post, on the main thread. Even when ready, [action] never
        // runs inside the caller; it always runs on a later post.
        post {
            if (ready) action() else whenReady.add(action)
        }
    }

    /**
     * Kept in the settings as well, so the last source outlasts the process.
     */
    fun setLaunchSource(source: String) {
        launchSource = source
        sharedPreferences.edit().putString("last_launch_source", source).apply()
    }

    /**
     * Replaces the current section and item, then adds an entry to the history. Only the newest
     * MAX_HISTORY (100) entries are kept: the 101st drops the oldest.
     */
    fun setCurrentItem(section: Section?, item: FeedItem?) {
        currentSection = section
        currentItem = item
        // Locked because getHistory may read from another thread.
        synchronized(history) {
            history.addLast(linkedMapOf("time" to System.currentTimeMillis(), "section" to section?.remoteId, "item" to item?.id))
            while (history.size > MAX_HISTORY) {
                history.removeFirst()
            }
        }
    }

    /** The items and sections shown last (time, section id, item id), oldest first, sent with bug reports. */
    private val history = ArrayDeque<Map<String, Any?>>()

    /**
     * Copied under the lock, so the caller iterates without holding it.
     */
    fun getHistory(): List<Map<String, Any?>> = synchronized(history) { history.toList() }

    /** The screen size class of the device: "small", "normal", "large" or "xlarge". */
    fun getDeviceCategory(): String = when (appContext.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
        Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
        Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
        Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
        else -> "normal"
    }

    fun getOsVersion(): String = Build.VERSION.RELEASE

    fun getAppVersion(): String = appVersionName()

    fun getDeviceModel(): String = Build.MODEL

    fun getDeviceBrand(): String = Build.BRAND

    /** Installs [newUser] as the user of this device and remembers its id. */
    fun setUser(newUser: User) {
        val old = currentUser
        currentUser = newUser
        // Loads even when the same object is set again.
        newUser.load(false)
        // Read back by init on the next process start.
        globalUserPrefs().edit().putString("uid", newUser.uid).apply()
        // Compared by identity, not by uid. Setting the same object again posts no change events
        // and does not re-register push.
        if (old !== newUser) {
            User.eventBus.post(UserChanged(newUser))
            OnboardingUtil.userChangeBus.post(newUser)
            flipboard.fcm.FcmRegistrar.onUserChanged(newUser, old)
        }
    }

    /**
     * Takes the account of a login answer: a different user id installs a new user, the services and
     * magazines of the answer are stored, then the followed sections are fetched.
     */
    fun applyUserInfo(userInfo: UserInfo, callback: Callback<FlipboardManager, LoginStep, Any>) {
        // The answer may nest the account in userInfo; when it does not, the answer itself is the
        // account.
        val info = userInfo.userInfo ?: userInfo
        // A missing id counts as User.NO_UID, so an answer without an id keeps a user that has no
        // id.
        if ((info.userid ?: User.NO_UID) != currentUser.uid) {
            setUser(User(info.userid))
        }
        val u = currentUser
        u.setServices(info.myServices, info.myReadLaterServices)
        u.setMagazines(info.magazines)
        // Only SYNC_SUCCEEDED and SYNC_FAILED reach [callback]; any other status returns early and
        // leaves this observer in place.
        u.observeSync(object : Callback<User, User.SyncStatus, Any> {
            override fun onResult(a: User, b: User.SyncStatus, c: Any?) {
                when (b) {
                    User.SyncStatus.SYNC_SUCCEEDED -> callback.onResult(this@FlipboardManager, LoginStep.SYNCED, null)
                    User.SyncStatus.SYNC_FAILED -> callback.onResult(this@FlipboardManager, LoginStep.SYNC_FAILED, c)
                    else -> return
                }
                // Removed after the first final status, so [callback] is called at most once per
                // call.
                a.observeSync(null)
            }
        })
        // Started after the observer is set, so no status is missed.
        u.sync()
    }

    /** Saves the user's state; the first launch counts as completed from then on. */
    fun saveState() {
        // Only the save goes to the background thread; the flags below are written right away.
        runInBackground { currentUser.save() }
        // True again after logOut, so the first save after a log out records the version anew.
        if (isFirstLaunch) {
            sharedPreferences.edit().putString("activated_version", appVersionName()).apply()
        }
        isFirstLaunch = false
    }

    /**
     * The sections of the user's accounts on other services, which a first launch puts first on the
     * home ([flipboard.util.FirstLaunchManager]); filled by [populateUserProfile].
     */
    val myAccountSections: MutableSet<flipboard.model.FirstRunSection> = LinkedHashSet()

    /** Set from the start of a new user's first launch on (the "fresh_user" setting). */
    val isFreshUser: Boolean
        get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("fresh_user", false)

    /** Whether the user follows the section [remoteId] (the cover stories always count). */
    fun isSectionPartOfUserBoards(remoteId: String?): Boolean = currentUser.sections.any { it.remoteId == remoteId }

    /**
     * Fetches the user's table of contents and magazines from the server, keeps the sections of the
     * user's accounts on other services in [myAccountSections], then runs [done] on the main thread,
     * whether or not the fetch succeeded.
     */
    fun populateUserProfile(done: () -> Unit) {
        currentUser.observeSync(object : Callback<User, User.SyncStatus, Any> {
            override fun onResult(a: User, b: User.SyncStatus, c: Any?) {
                // Any status after SYNC_STARTED, failed ones included, ends the wait and runs
                // [done].
                if (b == User.SyncStatus.SYNC_STARTED) return
                a.observeSync(null)
                // Accounts of "flipboard" itself are left out. Each call adds again, so the set
                // holds the entries of every call made.
                a.accountList.filter { it.service != "flipboard" }.map { Section(it) }.forEach { section ->
                    myAccountSections.add(flipboard.model.FirstRunSection().apply {
                        remoteid = section.remoteId
                        title = section.title
                        service = section.service
                        feedType = section.feedType
                        imageURL = section.imageUrl
                    })
                }
                done()
            }
        })
        currentUser.sync()
    }

    /** The first launch has built the user's home: onboarding is complete and the user is saved. */
    fun onFirstLaunchFinished() {
        // Marked before the save below.
        flipboard.app.firstlaunch.FirstLaunchState.setOnboardingComplete(true)
        saveState()
    }

    /**
     * Drops what was loaded for the previous session: section items and the cached home list. The
     * sections are fetched again when next shown.
     */
    fun reset() {
        // Only the items go; the user keeps the sections it follows.
        currentUser.sections.forEach { it.clearItems() }
        currentUser.coverStories.clearItems()
        flipboard.io.NetworkProvider.homeEvents.post(flipboard.io.NetworkProvider.HomeEvent.SectionsChanged)
    }

    /**
     * Logs the user out: a new signed-out user takes the place of the signed-in one, which forgets
     * what it kept; [SignInHelper.logOut] clears the signed-in state, and the app starts again from
     * [activity] on its first launch.
     */
    fun logOut(activity: Activity) {
        // Kept so it can be reset once it is no longer the current user.
        val signedIn = currentUser
        // Installed first, so code reading the current user never gets the one being reset.
        setUser(User(null))
        signedIn.reset()
        flipboard.util.SignInHelper.logOut(true, "logout")
        // Makes the next launch a first launch again.
        isFirstLaunch = true
        // CLEAR_TASK with NEW_TASK removes every activity of the task, so Back cannot return to
        // the signed-in screens.
        activity.startActivity(Intent(activity, flipboard.activities.LaunchActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    /** The user's account of the outside or read-later service [service]. */
    fun getAccount(service: String): Account =
            currentUser.getAccount(service) ?: Account(currentUser.readLaterServices.first { it.service == service })

    /** Signs the user out of the outside or read-later service [service]; the server's answer lists the services left. */
    fun logout(service: String) {
        // There is no observeOn, so the answer is handled on an io thread. An unsuccessful answer
        // changes nothing; an error is only logged.
        flapClient.network.logoutService(service)
                .subscribeOn(Schedulers.io())
                .subscribe({ info ->
                    if (info.success) {
                        val left = info.userInfo ?: info
                        currentUser.setServices(left.myServices, left.myReadLaterServices)
                    }
                }, { error -> android.util.Log.w("flipboard", "log out of $service failed: $error") })
    }

    /** True until the user's saved state has been loaded; settings do not change until then. */
    fun isLocked(): Boolean = !ready

    /**
     * Fetches the push token again and routes it as a new token (to Briefing or to the API) when
     * [user] is still the current user; [callback] gets the token, null when it could not be had.
     */
    fun refreshBriefingToken(user: User, callback: ((String?) -> Unit)?) {
        // A null token, or a user that changed meanwhile, routes nothing; [callback] still gets
        // the token.
        flipboard.fcm.FcmRegistrar.requestToken { token ->
            if (token != null && user === currentUser) {
                flipboard.fcm.FcmRegistrar.onNewToken(token)
            }
            callback?.invoke(token)
        }
    }

    /** Only the briefing build puts a launcher icon and shortcut of the main app on the device. */
    fun canManageLauncherIcon(): Boolean = isBriefingPlus

    /** The user turned the launcher shortcut off in the settings. */
    fun isShortcutDisabled(): Boolean = sharedPreferences.getBoolean("disable_launcher_shortcut", false)

    /** The system the app runs on, for crash reports. */
    fun getSystemInfo(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}"

    /** The screen of the device, for crash reports. */
    fun getDisplayInfo(): String = appContext.resources.displayMetrics.let {
        "${it.widthPixels}x${it.heightPixels} px, ${it.densityDpi} dpi, smallest width ${appContext.resources.configuration.smallestScreenWidthDp} dp"
    }

    /** Where the user was when the app crashed: the screen, the section and the item on screen. */
    fun getCrashInfo(): String = "screen: ${navigationState.lastEnteredScreen}, section: ${currentSection?.remoteId}, item: ${currentItem?.id}"

    /** Remembers that the app came installed on the device (an install referral of the maker's preinstall campaign). */
    fun handlePreinstall() {
        sharedPreferences.edit().putBoolean("preinstalled", true).apply()
    }

    /** The app's regular typeface. */
    val typeface: android.graphics.Typeface
        get() = getTypeface("normal")

    /** The app's typeface of the given weight ("bold", else the regular one). */
    fun getTypeface(name: String): android.graphics.Typeface =
            android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, if (name == "bold") android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)

    fun hasFlipboardAccount(): Boolean = currentUser.hasAccount()

    /** The "find your passion" title is written for English; other languages get the international one. */
    fun showsNewPassionTitle(): Boolean = Locale.getDefault().language == Locale.ENGLISH.language

    /** Items open straight in the item screen instead of the section's own pager (a setting). */
    fun useDirectItemLaunch(): Boolean = sharedPreferences.getBoolean("direct_item_launch", false)

    /** Sections of an outside service ("auth/twitter/...") need an account of that service. */
    fun requiresSignIn(sectionId: String?): Boolean {
        // An id with no service does not need a sign-in, and neither do the app's own "flipboard"
        // sections.
        val service = User.serviceOf(sectionId) ?: return false
        return service != "flipboard"
    }

    /** The configuration of a service from services.json; an unknown id gets a bare entry. */
    fun getConfigService(service: String?): ConfigService {
        // A null service counts as "flipboard".
        val id = service ?: "flipboard"
        // The bare entry is not kept in the registry; each call makes a new one, named by its id.
        return ConfigServiceRegistry.servicesById[id] ?: ConfigService().apply {
            this.id = id
            this.name = id
        }
    }

    /** Fetches the commentary (and profile metrics) of the given item ids; [callback] gets the answer. */
    private val commentary: CommentaryService by lazy { CommentaryService(this) }

    /** Fetches the likes and comments of items. */
    fun commentaryService(): CommentaryService = commentary

    /** Whether "show less" offers the item's topics (the server's setting). */
    fun isTopicFeedbackEnabled(): Boolean = ServiceConfig.current.topicFeedbackEnabled

    /**
     * [callback] runs on an io thread. On failure it is never called; the error is only logged.
     */
    fun fetchCommentary(ids: List<String>, callback: (CommentaryResult) -> Unit) {
        flapClient.network.getCommentary(ids)
                .subscribeOn(Schedulers.io())
                .subscribe({ callback(it) }, { error -> android.util.Log.w("flipboard", "commentary failed: $error") })
    }

    /** The config loader of the named configuration file (services.json, config.json, ...). */
    fun getConfigLoader(name: String): ConfigLoader = ConfigLoader.get(name)

    /** The loader of the configuration file [name], with [listener] told its versions; fetched again while there is no copy. */
    fun loadConfig(name: String, listener: ConfigLoader.ConfigListener): ConfigLoader =
            ConfigLoader.get(name).also {
                // Added before the refresh, so the listener hears its result.
                it.addListener(listener)
                // An existing copy is used as it is; nothing is fetched for it.
                if (it.data == null) it.refresh()
            }

    fun getDeviceInfo(): DeviceInfo = DeviceInfo(appVersionName())

    /** A random id made on the first run and kept in the settings; one thread at a time makes it. */
    @Synchronized
    fun getUdid(): String {
        // The lock keeps two first calls from making two different ids.
        var udid = sharedPreferences.getString("udid", null)
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            sharedPreferences.edit().putString("udid", udid).apply()
        }
        return udid
    }

    /** Compares the app version with [version] ("4.2.30"): negative, zero or positive. */
    fun compareVersion(version: String): Int {
        // Parts are split at '.' and '-'. A part that is not a number counts as 0, and missing
        // parts count as 0. Example: "4.2.30" against "4.10" compares 2 with 10 and is negative;
        // "4.2" equals "4.2.0".
        val mine = appVersionName().split('.', '-').map { it.toIntOrNull() ?: 0 }
        val other = version.split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(mine.size, other.size)) {
            val a = mine.getOrElse(i) { 0 }
            val b = other.getOrElse(i) { 0 }
            if (a != b) return a.compareTo(b)
        }
        return 0
    }

    /**
     * A package without a version name counts as "0".
     */
    private fun appVersionName(): String =
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "0"

    /** The id that places this user in experiment buckets: the account's user id once it has one. */
    fun getBucketingId(): String? = if (currentUser.isLoggedIn) currentUser.uid else null

    fun isBuildExcludedFromExperiments(): Boolean = sharedPreferences.getBoolean("exclude_build_from_experiments", false)

    fun isUserExcludedFromExperiments(): Boolean = currentUser.isFleaTester()

    /** Debug builds let the settings override experiment groups. */
    fun allowsExperimentOverrides(): Boolean = !isRelease

    fun isNglForced(): Boolean = sharedPreferences.getBoolean("force_ngl", false)

    fun isExperimentOptOut(): Boolean = sharedPreferences.getBoolean("experiment_opt_out", false)

    fun isClientTestOptOut(): Boolean = sharedPreferences.getBoolean("client_test_opt_out", false)

    /** The log the app's services write to. */
    val logger: flipboard.util.Logger
        get() = flipboard.util.Logger.main

    /** The app's database of stored items, opened on first use. */
    private val database: android.database.sqlite.SQLiteDatabase by lazy {
        // Opened on the first runDbRequest, not when the manager is built.
        appContext.openOrCreateDatabase("items.db", Context.MODE_PRIVATE, null)
    }

    /** Runs [callback] on the app's database for [table], one request at a time, on the calling thread. */
    fun runDbRequest(table: String, callback: DbCallback) {
        // The lock serialises callers from every thread, and the callback runs while it is held,
        // so a slow callback blocks all other requests.
        synchronized(database) {
            callback.run(database, table)
        }
    }

    companion object {
        /**
         * Volatile, so other threads see the manager once create has set it.
         */
        @Volatile
        private var manager: FlipboardManager? = null

        private const val MAX_HISTORY = 100

        /**
         * Throws until create has run, so nothing may use it before CoreInitializer.initialize.
         */
        @JvmStatic
        val instance: FlipboardManager
            get() = manager ?: throw IllegalStateException("FlipboardManager used before CoreInitializer.initialize")

        /** Release builds are the ones that are not debuggable. */
        @JvmStatic
        val isRelease: Boolean
            get() = instance.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0

        /** Creates the manager once; later calls return the existing one. */
        @JvmStatic
        @Synchronized
        fun create(context: Context): FlipboardManager {
            // Synchronized, so only one manager is ever made and start never runs twice.
            manager?.let { return it }
            val created = FlipboardManager(context)
            // Assigned before start, so the background load can use instance.
            manager = created
            created.start()
            return created
        }
    }
}

/**
 * Finds the items related to an item: those of the topic the item links to, as one album item
 * titled with the topic, fetched once the item's own page has loaded.
 */
class RelatedItemsService {
    /**
     * An item without a topic link, or a link without a remoteid, gives an empty result and
     * fetches nothing.
     */
    fun loadRelated(item: FeedItem?, pageLoaded: Observable<Boolean>): Observable<FeedItem> {
        val topic = item?.topicSectionLink
        val topicId = topic?.remoteid ?: return Observable.empty()
        // Only the first true starts the fetch; false values are ignored, and if true never comes,
        // nothing is fetched.
        return pageLoaded.filter { it }.take(1)
                .flatMap { FlipboardManager.instance.flapClient.network.getSectionFeed(topicId, null, null).subscribeOn(Schedulers.io()) }
                .map { page ->
                    FeedItem(FeedItem.TYPE_ALBUM).also {
                        // The topic's own title comes before the fetched page's title.
                        it.title = topic.title ?: page.title
                        // The item itself is left out; a page with no items gives an empty album.
                        it.items = page.items?.filter { related -> related.id != item.id } ?: emptyList()
                    }
                }
    }
}
