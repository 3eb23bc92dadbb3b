package flipboard.service

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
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

    private val mainHandler = Handler(Looper.getMainLooper())
    private val background: ExecutorService = Executors.newSingleThreadExecutor()

    /** Made on first use, once [instance] can be asked for (it reads the startup settings). */
    val networkManager: NetworkClient by lazy {
        NetworkClient(
                sharedPreferences,
                { message -> android.util.Log.d("flipboard", message) },
                { ServiceConfig.current.disableNetworkingWhenPaused },
                listOf<Interceptor>(),
                listOf<Interceptor>(),
                appContext
        )
    }

    /** The app's API client; its base URL is the `server_baseurl` setting. */
    val flapClient: FlapClient by lazy { FlapClient(networkManager.httpClient, sharedPreferences) }

    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(appContext)

    /** Pings the tracking URLs of ads. */
    val trackingClient: TrackingClient by lazy { TrackingClient(networkManager.httpClient) }

    private var currentUser: User

    /** The user of this device: signed in, anonymous, or not yet created on the server. */
    val user: User
        get() = currentUser

    /** Large screens (smallest width 600dp and more) get the tablet home and free rotation. */
    val isTablet: Boolean = appContext.resources.configuration.smallestScreenWidthDp >= 600

    val homeMode: HomeMode = if (isTablet) HomeMode.HOME_TABLET else HomeMode.HOME_CAROUSEL

    /** Phones are held in portrait; large screens follow the device. */
    val canRotate: Boolean = isTablet

    /** Sections are shown with pull-to-refresh pages when the home is the carousel. */
    val isCarouselEnabled: Boolean = homeMode == HomeMode.HOME_CAROUSEL

    /** Devices the system reports as low on memory are warned that the app may not run well. */
    val isCompatibleDevice: Boolean = !(appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice

    /** Set while a screen transition runs, so taps on items are dropped. */
    @Volatile
    var ignoreItemClicks = false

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

    private var ready = false
    private val whenReady = mutableListOf<() -> Unit>()

    /** Where the current launch came from ("app_icon", "widget", ...). */
    var launchSource: String? = null
        private set

    /** The item on screen and its section, reported with crash attachments. */
    var currentSection: Section? = null
        private set
    var currentItem: FeedItem? = null
        private set

    init {
        val uid = globalUserPrefs().getString("uid", null)
        currentUser = User(uid)
    }

    private fun globalUserPrefs(): SharedPreferences = appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE)

    /** Loads the saved state of the user and marks the manager ready. */
    private fun start() {
        runInBackground {
            currentUser.load()
            post {
                ready = true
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

    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    fun runInBackground(runnable: Runnable) {
        background.execute(runnable)
    }

    /** Runs [action] on the main thread once the user's saved state has been loaded. */
    fun runWhenReady(action: () -> Unit) {
        post {
            if (ready) action() else whenReady.add(action)
        }
    }

    fun setLaunchSource(source: String) {
        launchSource = source
        sharedPreferences.edit().putString("last_launch_source", source).apply()
    }

    fun setCurrentItem(section: Section?, item: FeedItem?) {
        currentSection = section
        currentItem = item
    }

    /** Installs [newUser] as the user of this device and remembers its id. */
    fun setUser(newUser: User) {
        val old = currentUser
        currentUser = newUser
        newUser.load(false)
        globalUserPrefs().edit().putString("uid", newUser.uid).apply()
        if (old !== newUser) {
            User.eventBus.post(UserDataLoader(newUser))
            OnboardingUtil.userChangeBus.post(newUser)
        }
    }

    /**
     * Takes the account of a login answer: a different user id installs a new user, the services and
     * magazines of the answer are stored, then the followed sections are fetched.
     */
    fun applyUserInfo(userInfo: UserInfo, callback: Callback<FlipboardManager, LoginStep, Any>) {
        val info = userInfo.userInfo ?: userInfo
        if ((info.userid ?: User.NO_UID) != currentUser.uid) {
            setUser(User(info.userid))
        }
        val u = currentUser
        u.setServices(info.myServices, info.myReadLaterServices)
        u.setMagazines(info.magazines)
        u.observeSync(object : Callback<User, User.SyncStatus, Any> {
            override fun onResult(a: User, b: User.SyncStatus, c: Any?) {
                when (b) {
                    User.SyncStatus.SYNC_SUCCEEDED -> callback.onResult(this@FlipboardManager, LoginStep.SYNCED, null)
                    User.SyncStatus.SYNC_FAILED -> callback.onResult(this@FlipboardManager, LoginStep.SYNC_FAILED, c)
                    else -> return
                }
                a.observeSync(null)
            }
        })
        u.sync()
    }

    /** Saves the user's state; the first launch counts as completed from then on. */
    fun saveState() {
        runInBackground { currentUser.save() }
        isFirstLaunch = false
    }

    /**
     * Drops what was loaded for the previous session: section items and the cached home list. The
     * sections are fetched again when next shown.
     */
    fun reset() {
        currentUser.sections.forEach { it.clearItems() }
        currentUser.coverStories.clearItems()
        flipboard.io.NetworkProvider.homeEvents.post(flipboard.io.NetworkProvider.HomeEvent.SectionsChanged)
    }

    fun hasFlipboardAccount(): Boolean = currentUser.hasAccount()

    /** The "find your passion" title is written for English; other languages get the international one. */
    fun showsNewPassionTitle(): Boolean = Locale.getDefault().language == Locale.ENGLISH.language

    /** Items open straight in the item screen instead of the section's own pager (a setting). */
    fun useDirectItemLaunch(): Boolean = sharedPreferences.getBoolean("direct_item_launch", false)

    /** Sections of an outside service ("auth/twitter/...") need an account of that service. */
    fun requiresSignIn(sectionId: String?): Boolean {
        val service = User.serviceOf(sectionId) ?: return false
        return service != "flipboard"
    }

    /** The configuration of a service from services.json; an unknown id gets a bare entry. */
    fun getConfigService(service: String?): ConfigService {
        val id = service ?: "flipboard"
        return ConfigServiceRegistry.servicesById2[id] ?: ConfigService().apply {
            this.id = id
            this.name = id
        }
    }

    /** Fetches the commentary (and profile metrics) of the given item ids; [callback] gets the answer. */
    fun fetchCommentary(ids: List<String>, callback: (CommentaryResult) -> Unit) {
        flapClient.network.getCommentary(ids)
                .subscribeOn(Schedulers.io())
                .subscribe({ callback(it) }, { error -> android.util.Log.w("flipboard", "commentary failed: $error") })
    }

    /** The config loader of the named configuration file (services.json, config.json, ...). */
    fun getConfigLoader(name: String): ConfigLoader = ConfigLoader.get(name)

    fun getDeviceInfo(): DeviceInfo = DeviceInfo(appVersionName())

    /** A random id made on the first run and kept in the settings. */
    fun getUdid(): String {
        var udid = sharedPreferences.getString("udid", null)
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            sharedPreferences.edit().putString("udid", udid).apply()
        }
        return udid
    }

    /** Compares the app version with [version] ("4.2.30"): negative, zero or positive. */
    fun compareVersion(version: String): Int {
        val mine = appVersionName().split('.', '-').map { it.toIntOrNull() ?: 0 }
        val other = version.split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(mine.size, other.size)) {
            val a = mine.getOrElse(i) { 0 }
            val b = other.getOrElse(i) { 0 }
            if (a != b) return a.compareTo(b)
        }
        return 0
    }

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

    companion object {
        @Volatile
        private var manager: FlipboardManager? = null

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
            manager?.let { return it }
            val created = FlipboardManager(context)
            manager = created
            created.start()
            return created
        }
    }
}
