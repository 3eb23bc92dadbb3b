/*
 * Records app usage by feeding the UsageManager base class, through overrides, the app, user,
 * network, locale and experiment details it asks for. Construction publishes the instance to the
 * companion, records a launch, schedules a daily timer that records another launch just after
 * midnight, and subscribes to network state so that each availability calls
 * networkBecameAvailable. recordLaunch raises the persisted launch counters and derives the
 * session ID from the date and the launch count. Crash reports enter the cache through the
 * companion instance, and sendToFirebase, handed to the base constructor, flattens each event into
 * an analytics bundle.
 */
package app.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import app.experiment.ngl.NglExperiment
import app.experiments.Experiments
import flipboard.json.JsonSerializationWrapper
import app.json.JsonWrappers
import flipboard.toolbox.Joiner
import flipboard.app.AppLocale
import flipboard.io.NetworkAvailable
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.ErrorReporter
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * An object to record events and send to usage server.
 */
class UsageTracker(appContext: Context, httpClient: OkHttpClient) : UsageManager(
    appContext, httpClient, UsageTracker.Companion::sendToFirebase, ErrorReporter::report) {

  /**
   * Null until recordLaunch first runs in init; after that it is replaced on every recorded launch
   * and read by getSessionId.
   */
  private var sessionId: String? = null

  // TODO: handle FlipboardPlus -> Flipboard
  private val appVersion: String by lazy {
    // Lazy, so the manager singleton is read on the first getVersion call and not during
    // construction; the briefing-plus flag selects which version pair is used.
    UsageManager.constructAppVersionString(
        if (FlipboardManager.instance.isBriefingPlus) "3.2.7" else "4.2.30",
        if (FlipboardManager.instance.isBriefingPlus) 3112 else 4761,
        false,
        false)
  }

  init {
    // Assigned before anything else so that reportCrash and other static callers can reach this
    // tracker; before any construction, reading the lateinit instance throws
    // UninitializedPropertyAccessException.
    instance = this

    val cal = Calendar.getInstance()
    // Time elapsed today to the minute less one minute; at 13:45 this is 13h44m, so the first
    // timer run comes at 00:01 of the new day and then every 24 hours.
    val millisSinceToday = (cal[Calendar.HOUR_OF_DAY]
        * DateUtils.HOUR_IN_MILLIS
        + cal[Calendar.MINUTE] * DateUtils.MINUTE_IN_MILLIS
        - DateUtils.MINUTE_IN_MILLIS)
    // At 13:45, millisSinceToday is 13h44m, so the delay is 24h minus 13h44m, which is 10h16m and
    // lands at 00:01; at exactly 00:00, millisSinceToday is minus one minute, so the delay becomes
    // 24h01m.
    val millisUntilTomorrowPlusAMinute = DateUtils.DAY_IN_MILLIS - millisSinceToday

    Timer("usage").schedule(object : TimerTask() {
      override fun run() {
        // Runs on the Timer's own thread named usage, once after the first delay and then every 24
        // hours.
        recordLaunch()
      }
    }, millisUntilTomorrowPlusAMinute, DateUtils.DAY_IN_MILLIS)

    // Sets sessionId at once, so it is not null while waiting for the first timer run.
    recordLaunch() // Record that the user launched the app today.

    val networkManager = FlipboardManager.instance.networkManager
    // Only NetworkAvailable states pass the filter, and each one that passes triggers
    // networkBecameAvailable.
    networkManager.observeState()
        .filter { it is NetworkAvailable }
        .subscribe { networkBecameAvailable() }
  }

  override fun getAppMode(): String {
    return FlipboardManager.instance.appMode.mode
  }

  override fun getProductType(): UsageEvent.ProductType {
    return if (FlipboardManager.instance.isBriefingPlus) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android
  }

  override fun getUserId(): Long {
    return FlipboardManager.instance.user.uid.toLong() // TODO: handle UserID -> Long
  }

  override fun getNetwork(): String? {
    return FlipboardManager.instance.networkManager.networkType
  }

  override fun getVersion(): String {
    return appVersion
  }

  override fun getNetworkOperatorName(): String {
    val telephonyManager = FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // TODO: use WifiManager to identify SSID for WiFi as well.
    return telephonyManager.networkOperatorName
  }

  override fun getUsageUrl(): String {
    return ServiceConfig.current.usageV2Host
  }

  override fun getSessionId(): String? {
    return sessionId
  }

  override fun getContentGuideEdition(): String? {
    val edition = FlipboardManager.instance.currentEdition
    // The edition's locale is used only when both the edition and its locale are non-null;
    // otherwise the default app locale is returned.
    if (edition != null) {
      val locale = edition.locale
      if (locale != null) {
        return locale
      }
    }
    return AppLocale.defaultLocale()
  }

  override fun finishedUpload() {
    // Paired with startingUpload: every increment needs one matching decrement to keep the shared
    // background request count balanced.
    FlipboardManager.instance.networkManager.backgroundRequestCount.decrementAndGet()
  }

  override fun startingUpload() {
    FlipboardManager.instance.networkManager.backgroundRequestCount.incrementAndGet()
  }

  override fun getActivatedVersion(): String? {
    return FlipboardManager.instance.activatedVersion
  }

  override fun getVariant(): String? {
    return when {
      // Reports "ngl" only when the experiment applies everywhere; any other case sends no
      // variant.
      NglExperiment.shouldUseNglEverywhere() -> "ngl"
      else -> null
    }
  }

  override fun getUdid(): String {
    return FlipboardManager.instance.getUdid()
  }

  override fun getRunningExperiments(): String {
    return Experiments.getAllExperiments()
  }

  override fun getReferringCampaign(): String? {
    return FlipboardManager.instance.sharedPreferences.getString("campaign", null)
  }

  override fun getFromBriefing(): Boolean? {
    val prefs = FlipboardManager.instance.sharedPreferences

    // Gives true or null and never false, so a missing preference and a false preference both give
    // null.
    return if (prefs.getBoolean("from_briefing", false)) true else null
  }

  override fun serialize(usageEvent: Any): String {
    return JsonSerializationWrapper.serialize(usageEvent)
  }

  override fun serialize(usageEvent: Any, outputStream: OutputStream) {
    JsonSerializationWrapper.serialize(usageEvent, outputStream)
  }

  override fun readValues(inputStream: InputStream): List<UsageEvent>? {
    val cachedEvents = JsonSerializationWrapper.read(inputStream, UsageEvent::class.java)
    return JsonWrappers.toList(cachedEvents)
  }

  fun recordLaunch() {
    val prefs = FlipboardManager.instance.sharedPreferences
    val launchCount = prefs.getInt("launchCount", 0) + 1
    val currentVersionLaunchCount = prefs.getInt("currentVersionLaunchCount", 0) + 1
    // Both counters are incremented and saved together; apply updates the in-memory preferences at
    // once and writes to disk in the background.
    prefs.edit().putInt("launchCount", launchCount).putInt("currentVersionLaunchCount", currentVersionLaunchCount).apply()
    // Create a session ID that is identifiable for the day and sequence.
    val cal = Calendar.getInstance()
    // Fields are the two-digit year, the three-digit day of year and the launch count modulo 100,
    // so launch counts of 23 and 123 produce the same last field.
    sessionId = Joiner.format("%02d-%03d-%02d", cal[Calendar.YEAR] % 100, cal[Calendar.DAY_OF_YEAR], launchCount % 100)
  }

  companion object {
    lateinit var instance: UsageTracker
      private set

    fun reportCrash(thread: Thread, ex: Throwable) {
      // Captures the last navigation state, the exception's class name and the crashing thread's
      // name.
      val event = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
          .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.navigationState.lastSectionId)
          .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.navigationState.lastItemId)
          .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.navigationState.lastItemSourceUrl)
          .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.navigationState.lastEnteredScreen)
          .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
          .set(UsageEvent.CommonEventData.target_id, thread.name)

      // Queues the event in the usage cache instead of sending it directly; this needs the
      // instance to be set already.
      instance.addToCache(listOf<UsageEvent>(event))
    }

    fun sendToFirebase(event: UsageEvent) {
      val mFirebaseAnalytics = FlipboardManager.instance.analytics
      val category = event.event_category
      val action = event.event_action
      // The event name is the category and the action joined by an underscore.
      val name = "${category}_${action}"
      val bundle = Bundle()
      for ((key, value) in event.event_data) {
        // Int, Long, String, Float and Double keep their type in the bundle; any other value, such
        // as a Boolean, is stored as its toString text.
        when (value) {
          is Int -> bundle.putInt(key, value)
          is Long -> bundle.putLong(key, value)
          is String -> bundle.putString(key, value)
          is Float -> bundle.putFloat(key, value)
          is Double -> bundle.putDouble(key, value)
          else -> bundle.putString(key, value.toString())
        }
      }
      mFirebaseAnalytics.logEvent(name, bundle)
    }
  }
}
