/*
 * Shows a first-launch screen where the user picks topics from editorial recommendations before
 * signing up or logging in. onCreate loads the topics into a RecyclerView through
 * TopicListAdapter, whose row holders bind tag views that toggle entries in the shared
 * TopicPickerViewModel. The continue button stays disabled until three topics are picked. Both the
 * continue and login buttons submit an exit usage event and open AccountLoginActivity. On a
 * successful login, finishLogin runs completeFirstLaunch, which for a new user turns the picks
 * into sections and loads them, and then either starts the first-launch flow or relaunches the app
 * in a fresh task.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.app.firstlaunch.FirstLaunchState
import app.experiment.ngl.NglExperiment
import app.experiment.ngl.NullIntegerHolder
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import app.rx.ApiSubscriber
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.lazyColor
import flipboard.gui.ToastUtils
import flipboard.gui.board.TopicList
import flipboard.gui.board.TopicList.Row.Topic
import flipboard.gui.board.TopicRowView
import flipboard.gui.section.SectionTitles
import flipboard.io.NetworkProvider
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.ErrorReporter
import flipboard.util.FirstLaunchManager
import flipboard.util.LaunchVariant
import flipboard.util.SignInHelper
import io.reactivex.Observable

open class TopicPickerActivity : FlipboardActivity() {
    /**
     * Open so a subclass can change the value sent as nav_from to usage events, the login screen,
     * the legal text and the section adds.
     */
    protected open val navFrom = "firstlaunch"
    private val loginButton: View by bindView(this, R.id.topic_picker_login_button)
    private val continueButton: IconButton by bindView(this, R.id.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindView(this, R.id.topic_picker_tos_and_privacy_policy)
    private val retryButton: View by bindView(this, R.id.topic_picker_retry_button)
    private val colorGray by lazyColor(R.color.gray_medium)
    private val colorRed by lazyColor(R.color.brand_red)
    /**
     * Obtained through ViewModelProviders, so selections and seen ids live in the ViewModel rather
     * than in the activity's own fields.
     */
    protected val model: TopicPickerViewModel by lazy { ViewModelProviders.of(this).get(TopicPickerViewModel::class.java) }
    /**
     * The tag holds the TopicInfo set in TopicRowViewHolder.bind. The map is keyed by remoteid, so
     * a topic shown twice still counts as one selection.
     */
    private val topicTagClickListener = View.OnClickListener { topicTagView ->
        val topicInfo = topicTagView.tag as TopicInfo
        if (topicTagView.isSelected) {
            topicTagView.isSelected = false
            model.selectedTopics.remove(topicInfo.remoteid)
        } else {
            topicTagView.isSelected = true
            model.selectedTopics[topicInfo.remoteid] = topicInfo
        }
        updateContinueButton()
    }

    private fun updateContinueButton() {
        // With 1 topic selected the button reads as needing 2 more and is gray and disabled. At 3
        // or more it becomes the red continue button.
        if (model.selectedTopics.size < 3) {
            continueButton.text = getString(R.string.first_launch_follow_n_more_topics, 3 - model.selectedTopics.size)
            continueButton.isEnabled = false
            continueButton.setBackgroundTintColor(colorGray)
        } else {
            continueButton.setText(R.string.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(colorRed)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        touchEnabled = false
        setContentView(R.layout.topic_picker)
        val topicListAdapter = TopicListAdapter()
        val topicListView = findViewById<RecyclerView>(R.id.topic_picker_list)
        topicListView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        topicListView.adapter = topicListAdapter
        // Run once before any tap so the button starts in the state that matches the model's
        // current selection count.
        updateContinueButton()
        continueButton.setOnClickListener {
            submitExitEvent(false)
            this@TopicPickerActivity.launchLogin()
        }
        loginButton.setOnClickListener {
            // true records the exit method as existing_user.
            submitExitEvent(true)
            // Request code 24242 is shared with launchLogin. Here the callback proceeds on any
            // successful login, and finishLogin(true) skips first-run section setup.
            AccountLoginActivity.start(this, navFrom, startInLoginMode = true, finishOnSuccess = true, showBack = false, requestCode = 24242) {
                if (it.isSuccessful) {
                    finishLogin(true)
                }
            }
        }
        SectionTitles.bind(legalInfoTextView, navFrom)
        // The first load passes isRetry false, which picks the error message reported if it fails.
        loadTopics(topicListAdapter, false)
        val event = UsageEvent.create(EventAction.enter, EventCategory.firstlaunch)
        event.set(CommonEventData.type, EventDataType.category_selector)
        event.set(CommonEventData.nav_from, navFrom)
        event.submit()
    }

    /**
     * number_items is the count of distinct topic ids bound into rows so far. tap_count is the
     * current selection size, not the number of taps.
     */
    private fun submitExitEvent(existingUser: Boolean) {
        val event = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch)
        event.set(CommonEventData.type, EventDataType.category_selector)
        event.set(CommonEventData.method, if (existingUser) MethodEventData.existing_user else MethodEventData.unknown)
        event.set(CommonEventData.number_items, model.seenTopicIds.size)
        event.set(CommonEventData.tap_count, model.selectedTopics.size)
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.success, 1)
        event.submit()
    }


    protected open fun loadEditorialTopics(): Observable<List<TopicInfo>> {
        // Maps the response to its editorialResults list. It is open so a subclass can supply
        // topics from another source.
        return FlipboardManager.instance.flapClient.network.getRecommendedBoards(NullIntegerHolder.value).observeOnMain().subscribeOnIo().map { it.editorialResults }
    }

    /**
     * allowSkip lets the login screen be skipped. A successful result passes isExistingUser on,
     * which decides whether first-run section setup happens.
     */
    protected open fun launchLogin() {
        AccountLoginActivity.start(this, navFrom, finishOnSuccess = true, allowSkip = true, showBack = false, requestCode = 24242) {
            if (it.isSuccessful) {
                finishLogin(it.isExistingUser)
            }
        }
    }

    protected open fun finishLogin(existingUser: Boolean) {
        completeFirstLaunch(existingUser)
        // A new user's tablet home is built by the first launch before it shows.
        if (!existingUser && FlipboardManager.instance.homeMode == FlipboardManager.HomeMode.HOME_TABLET) {
            FirstLaunchManager.startFirstLaunch(this)
            return
        }
        // Any other case relaunches with NEW_TASK and CLEAR_TASK, which removes this picker and
        // its back stack.
        val intent = LaunchActivity.createIntent(this, navFrom)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    protected fun completeFirstLaunch(existingUser: Boolean) {
        // Only new users get sections built from their picks. saveState below runs for existing
        // users too.
        if (!existingUser) {
            NglExperiment.setEligible(true)
            NglExperiment.shouldUseNglEverywhere()
            FirstLaunchManager.showFirstRunSections()
            val addSections = mutableListOf<Section>()
            // This is the last index, so the flag passed to addSection is true only for the last
            // section. With 4 picks it is index 3. With none it is -1, so no index matches and
            // nothing is added.
            val fetchSectionUntil = model.selectedTopics.size - 1
            // Sections are made in HashMap iteration order, not the order the user tapped them.
            val fetchSectionLoads = model.selectedTopics.map { Section(it.value) }.mapIndexed { index, section ->
                if (index < 5) {
                    addSections.add(section)
                }
                FlipboardManager.instance.user.addSection(section, true, index == fetchSectionUntil, navFrom, null)
                section
            }
            FirstLaunchState.setOnboardingComplete(true)
            val currentUser = FlipboardManager.instance.user
            // Activation is tracked when there is no account or a login is still pending. A
            // completed account instead sets the launch variant to 0.
            if (currentUser.hasAccount()) {
                if (currentUser.isLoginPending) {
                    SignInHelper.trackActivation(navFrom)
                } else {
                    LaunchVariant.setVariant(0)
                }
            } else {
                SignInHelper.trackActivation(navFrom)
                // Only users without an account send sections through NetworkProvider. The result
                // goes to a bare ApiSubscriber.
                if (addSections.isNotEmpty()) {
                    NetworkProvider.addSections(addSections, navFrom).subscribe(ApiSubscriber())
                }
            }
            val coverStories = FlipboardManager.instance.user.coverStories
            // Loads the cover stories together with every section created above, not just the
            // first five.
            SectionLoader.load(coverStories, true, sections = fetchSectionLoads)
        }
        FlipboardManager.instance.saveState()
    }

    /**
     * Hides the retry button and shows the loading row before each attempt, so a retry starts from
     * the same state as the first load.
     */
    private fun loadTopics(topicListAdapter: TopicListAdapter, isRetry: Boolean) {
        retryButton.visibility = View.GONE
        topicListAdapter.showLoading()
        loadEditorialTopics().subscribeOnIo().doOnNext { mainListTopics: List<TopicInfo> ->
            if (mainListTopics.isEmpty()) {
                throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
            }
            topicListAdapter.setTopics(mainListTopics)
            topicListAdapter.showTopics()
        } .doOnError { throwable: Throwable? ->
            topicListAdapter.hideAll()
            ToastUtils.show(this@TopicPickerActivity, getString(R.string.please_try_again_later))
            val error = if (isRetry) {
                IllegalStateException("No topics to display in multi-topic picker after retry", throwable)
            } else {
                IllegalStateException("No topics to display in multi-topic picker", throwable)
            }
            ErrorReporter.report(error)
            retryButton.visibility = View.VISIBLE
            retryButton.setOnClickListener { loadTopics(topicListAdapter, true) }
        } .subscribe(ApiSubscriber())
    }

    override fun obtainViewModel(): TopicPickerViewModel {
        return model
    }

    override val screenName: String
        get() = "topic_picker"

    /**
     * All rows come from topicList, which is built with the same value that onCreateViewHolder
     * passes to each TopicRowViewHolder.
     */
    inner class TopicListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val topicList = TopicList(this@TopicPickerActivity, 4)

        fun setTopics(mainListTopics: List<TopicInfo>) {
            topicList.setTopics(mainListTopics)
        }

        /**
         * Each state change is followed by a full notifyDataSetChanged, because the row list read
         * by getItemCount can change with the state.
         */
        fun hideAll() {
            topicList.setState(TopicList.State.HIDE_ALL)
            notifyDataSetChanged()
        }

        fun showLoading() {
            topicList.setState(TopicList.State.LOADING)
            notifyDataSetChanged()
        }

        fun showTopics() {
            topicList.setState(TopicList.State.TOPICS_LIST)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return topicList.rows.size
        }

        override fun getItemViewType(position: Int): Int {
            return topicList.rows[position].viewType
        }

        /**
         * Loading rows have nothing to bind, so only topic rows are filled.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TopicRowViewHolder) {
                holder.bind(topicList.rows[position] as Topic)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any view type other than the loading one gets a topic row.
            return when (viewType) {
                TopicList.VIEW_TYPE_LOADING -> LoadingViewHolder(parent)
                else -> TopicRowViewHolder(4)
            }
        }
    }

    private inner class TopicRowViewHolder(type: Int) : RecyclerView.ViewHolder(TopicRowView(this@TopicPickerActivity, type)) {
        private val topicTagViews: List<TopicTagView>

        /**
         * Listeners are attached once per holder, not on each bind. The topic for a click is read
         * from the view's tag at click time.
         */
        init {
            topicTagViews = (itemView as TopicRowView).topicTagViews
            for (view in topicTagViews) {
                view.setOnClickListener(topicTagClickListener)
                view.touchScalingEnabled = true
            }
        }

        /**
         * Recycled views are reset on every bind. Slots past the row's topic count are cleared and
         * hidden. The selected state is restored from the model, so it never carries over from an
         * earlier topic.
         */
        fun bind(topicRow: Topic) {
            val topics: List<TopicInfo> = topicRow.topics
            topicTagViews.forEachIndexed { index, view ->
                if (index < topics.size) {
                    val topicInfo = topics[index]
                    // Ids are recorded as rows are bound, so seenTopicIds grows as the user
                    // scrolls and feeds number_items in the exit event.
                    model.seenTopicIds.add(topicInfo.remoteid)
                    view.tag = topicInfo
                    view.setTopicText(topicInfo.title)
                    view.isSelected = model.selectedTopics.containsKey(topicInfo.remoteid)
                    view.visibility = View.VISIBLE
                } else {
                    view.text = null
                    view.visibility = View.GONE
                }
            }
        }
    }

    private class LoadingViewHolder
    (parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false))

    /**
     * Holds the selections keyed by remoteid, plus the ids of every topic bound so far, both
     * shared by the adapter, the click listener and the login steps.
     */
    class TopicPickerViewModel : ActivityViewModel() {
        val selectedTopics = HashMap<String,TopicInfo>()
        val seenTopicIds = HashSet<String>()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }
}
