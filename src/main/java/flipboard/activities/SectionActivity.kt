/*
 * Shows one section, looked up by the "extra_section_id" extra. It uses one of two paths. The
 * inline path (NGL everywhere, a dark theme, or a theme override) builds a SectionContainer
 * directly in the layout. The other path hosts a SectionFragment. If the section has no items and
 * is not loaded, a spinner shows while it is fetched, and the first item-added or finished event
 * builds the content. Lifecycle calls pass on to the container, and resumePending covers a resume
 * that arrives before the container exists. When asked by the intent, starting the activity also
 * closes every other SectionActivity.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProviders
import flipboard.app.R
import app.experiment.ngl.NglExperiment
import app.feed.item.SectionContainer
import flipboard.toolbox.PrefReader
import app.rx.ApiSubscriber
import flipboard.gui.bindView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.Group
import flipboard.gui.section.SectionEvents
import flipboard.gui.section.SectionFragment
import flipboard.gui.section.SectionState
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.fetchSection
import flipboard.util.Callback
import flipboard.util.bindToActivity
import io.reactivex.disposables.Disposable

class SectionActivity : FlipboardActivity() {

	/**
	 * Obtained through ViewModelProviders, so these per-section maps and flags survive
	 * configuration changes. It is passed to SectionContainer as its listener.
	 */
	class SectionFeedViewModel : ActivityViewModel(), SectionContainer.Listener {

		override var navFrom: String = "unknown"
		override val states: MutableMap<Section, SectionState> = mutableMapOf()
		override val flags: MutableMap<Section, Boolean> = mutableMapOf()
		override val titles: MutableMap<Section, String> = mutableMapOf()
		override var isPaused: Boolean = false
	}

	private val sectionMainView: ViewGroup by bindView(this, R.id.section_main)
	private val loadingView: ProgressBar by bindView(this, R.id.section_main_loading)
	private var sectionPresenter: SectionContainer? = null
	/**
	 * Set when onResume runs before loadSection has built the container, so that loadSection can
	 * activate the container right away.
	 */
	private var resumePending: Boolean = false
	// only valid if not using NGL
	private var sectionFragment: SectionFragment? = null
	private var section: Section? = null

	override val screenName: String
		get() = "section"
	/**
	 * The fragment's presenter is checked first, then the inline container. Only one of the two is
	 * ever created.
	 */
	override val defaultGroups: List<Group>?
		get() = sectionFragment?.getPresenter()?.groups ?: sectionPresenter?.groups
	override val defaultFeedItems: List<FeedItem>?
		get() = sectionFragment?.getPresenter()?.feedItems ?: sectionPresenter?.feedItems
	override val defaultSection: Section?
		get() = section
	override fun obtainViewModel(): SectionFeedViewModel
		= model

    fun scrollToTop() {
        sectionFragment?.getPresenter()?.scrollToTop()
    }

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Request codes routed through fragments carry the fragment index in their upper 16 bits.
		// The mask keeps only the low part: for example, 0x10005 becomes 5.
		sectionFragment?.onActivityResult(requestCode and 0xffff, resultCode, data)
	}

	private val model: SectionFeedViewModel by lazy { ViewModelProviders.of(this).get(SectionFeedViewModel::class.java) }

	override fun onCreate(savedInstanceState: Bundle?) {
		// Even when finishing, super.onCreate must still be called, because Android throws if it
		// is skipped. Passing null skips state restore.
		if (isFinishing || this.finishing) {
			super.onCreate(null)
			return
		}

		val navFrom = intent.getStringExtra("extra_nav_from")
		val sectionId = intent.getStringExtra("extra_section_id")
		val section: Section = FlipboardManager.instance.user.getSectionById(sectionId)
		// The section is assigned before super.onCreate, so defaultSection is already non-null
		// while the base class sets up.
		this.section = section
		super.onCreate(savedInstanceState)
		model.navFrom = navFrom

		configureWindow(true)
		setBottomSheetEnabled(true)
		setContentView(R.layout.section_main)

		loadingView.indeterminateDrawable.setColorFilter(PrefReader.getColor(this, R.color.brand_red), PorterDuff.Mode.SRC_IN)

		// An unloaded section with no items waits for the first item-added or finished event, and
		// then builds its content. fetchSection starts the load that produces those events.
		if (section.items == null && !section.isLoaded) {
			subscriptions += PrefReader.observeOnMain(section.itemEventBus.events())
				.doOnNext { event ->
					if (event is Section.Event.ItemAdded || event is Section.Event.Finished) {
						loadSection(section, section.remoteId, navFrom, savedInstanceState)
					}
				}
				.bindToActivity(this)
				.subscribeWith(ApiSubscriber<Section.Event>())

			subscriptions += PrefReader.observeOnMain(section.sectionChangedObservable)
				.doOnNext { change ->
					if (change is Section.SectionChanged.Updated) {
						SectionEvents.handleSectionChanged(this, section, change.section)
					}
				}
				.bindToActivity(this)
				.subscribeWith(ApiSubscriber<Section.SectionChanged>())

			// Passing false and 0 to fetchSection here is fixed behavior for this first load.
			fetchSection(section, false, 0)
		} else {
			// An already loaded section skips the spinner wait and builds the content at once.
			// This branch passes the raw sectionId, while the event path passes section.remoteId.
			loadSection(section, sectionId, navFrom, savedInstanceState)
		}
	}

	private fun loadSection(section: Section, sectionId: String, navFrom: String, savedInstanceState: Bundle?) {
		loadingView.visibility = View.GONE
		sectionMainView.removeView(loadingView)

		// Disposing both subscriptions makes this run only once, even if more item events follow
		// the first one.
		for (disposable in subscriptions) {
			disposable.dispose()
		}
		subscriptions.clear()

		val fromSectionId = intent.getStringExtra("extra_nav_from_section_id")
		val fromItemId = intent.getStringExtra("extra_nav_from_item_id")
		if (isInlineEligible(section)) {
			// The theme is set before the container is created, so its views inflate with the dark
			// or light style.
			setTheme(if (section.useDarkTheme || section.themeOverride != null) R.style.FloydThemeDark else R.style.FloydThemeLight)
			var fromSection: Section? = null
			var fromItem: FeedItem? = null
			if (fromSectionId != null) {
				fromSection = FlipboardManager.instance.user.findSectionById(fromSectionId)
				// fromItemId may be null, and so may fromSection if no section matches, in which
				// case fromItem stays null.
				fromItem = fromSection?.findItemById(fromItemId)
			}
			sectionPresenter = SectionContainer(this, model, section, navFrom, false, fromSection, fromItem)
			sectionPresenter?.let {
				it.restoreInstanceState(savedInstanceState)
				findViewById<ViewGroup>(R.id.section_main_container).addView(it.container)
				if (resumePending) {
					resumePending = false
					it.setSectionActive(true, true)
				}
			}
		} else {
			// After a recreation the fragment manager restores the fragment under the "section"
			// tag. A new one is added only when there is no saved state or no restored fragment.
			sectionFragment = supportFragmentManager.findFragmentByTag("section") as SectionFragment?
			if (savedInstanceState == null || sectionFragment == null) {
				val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
				// The last argument is true when the activity was launched externally, from
				// Samsung, or has no navigation history.
				sectionFragment = SectionFragment.newInstance(sectionId, navFrom, fromSectionId, fromItemId, true, launchedExternally || launchedFromSamsung || !hasNavigationHistory)
				val fragmentTransaction = supportFragmentManager.beginTransaction()
				fragmentTransaction.add(R.id.section_main_container, sectionFragment!!, "section")
				fragmentTransaction.commit()
			}
		}
	}

	override fun onResume() {
		super.onResume()
		// If the container does not exist yet (fragment path, or still loading), the resume is
		// remembered for loadSection instead.
		sectionPresenter?.let {
			it.setSectionActive(true, true)
		} ?: run {
			resumePending = true
		}
	}

	override fun onPause() {
		super.onPause()
		// Pausing cancels any pending resume, so a load that finishes while paused does not mark
		// the section active.
		resumePending = false
		sectionPresenter?.let {
			it.setSectionActive(false, true)
		}
	}

	override fun onSearchRequested(): Boolean {
		SearchPhoneActivity.start(this,  null)
		return true
	}

	override fun onDestroy() {
		section?.setAdMetricValues(null)
		sectionPresenter?.onDestroy()
		super.onDestroy()
	}

	override fun onStart() {
		super.onStart()
		val intent = intent
		if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
			// After a 300 ms delay, every other SectionActivity is finished. The extra is then
			// removed so a later onStart does not repeat this.
			FlipboardManager.instance.postDelayed(300) {
				FlipboardActivity.forEachActivity(SectionActivity::class.java, object : Callback<SectionActivity> {
					override fun call(activity: SectionActivity) {
						if (activity !== this@SectionActivity) {
							activity.finish()
						}
					}
				})
				intent.removeExtra("should_finish_other_section_activities")
			}
		}
		// The container's onStart is called only after a real stop, not on the first start, when
		// the container may not exist yet.
		if (this.wasStopped) {
			this.wasStopped = false
			sectionPresenter?.onStart()
		}
	}

	/**
	 * Set when the activity is stopped and cleared on the next start.
	 */
	private var wasStopped : Boolean = false
	override fun onStop() {
		this.wasStopped = true
		super.onStop()
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		// Clears the current item for this section once the window is detached.
		FlipboardManager.instance.setCurrentItem(section, null)
	}

	private val subscriptions: MutableList<Disposable> = mutableListOf()

	companion object {
		fun createIntent(context: Context, sectionId: String, navFrom: String, fromSectionId: String?, fromItemId: String?, pageIndex: Int, shouldFinishOtherSectionActivities: Boolean): Intent {
			val intent = Intent(context, SectionActivity::class.java)
			intent.putExtra("extra_section_id", sectionId)
			intent.putExtra("extra_nav_from", navFrom)
			intent.putExtra("extra_nav_from_section_id", fromSectionId)
			intent.putExtra("extra_nav_from_item_id", fromItemId)
			// A pageIndex of -1 means "none", and the extra is left out.
			if (pageIndex != -1) {
				intent.putExtra("extra_initial_page_index", pageIndex)
			}
			intent.putExtra("should_finish_other_section_activities", shouldFinishOtherSectionActivities)
			return intent
		}

		private fun isInlineEligible(section: Section) = NglExperiment.shouldUseNglEverywhere() || section.useDarkTheme || section.themeOverride != null
	}
}
