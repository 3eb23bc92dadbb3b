package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.experiment.ngl.NullIntegerHolder
import app.rx.ApiSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindToView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The last page of the home carousel: "find your passion", the topics a new board can be made
 * from. A tap on a topic hands it to [onCreateBoardClickListener].
 *
 * While the carousel scrolls into the page, the title strip above the carousel grows and moves
 * down onto this page's heading, so the strip seems to turn into the heading: [titleBarScale] and
 * [headerOffset] give the strip's scale and offset for the last scroll progress set.
 */
class BoardCreationView(
    private val activity: FlipboardActivity,
    onCreateBoardClickListener: (TopicInfo) -> Unit
) {
    /**
     * Inflated without a parent, so the root's layout params from XML are not applied here.
     */
    val view: View = LayoutInflater.from(activity).inflate(R.layout.board_creation_view, null)
    private val titleView: TextView = view.findViewById(R.id.board_creation_title)
    private val boardsView: BoardsRecyclerView = view.findViewById(R.id.board_creation_topics)
    private var topicsLoaded = false

    var titleBarScale = 1f
        private set
    var headerOffset = 0f
        private set

    init {
        titleView.setText(
            if (FlipboardManager.instance.showsNewPassionTitle()) R.string.find_your_passion_title else R.string.find_your_passion_title_intl
        )
        boardsView.setOnTopicClickListener(onCreateBoardClickListener)
    }

    /**
     * [progress] runs from 0 (the page is one page away) to 1 (the page fills the carousel).
     */
    fun setScrollProgress(progress: Float) {
        // Ratio of the heading's text size to the carousel title's. A 36 px heading over a 24 px
        // title gives 1.5, so at progress 0.5 the scale is 1.25.
        val headingScale = titleView.textSize / activity.resources.getDimension(R.dimen.home_carousel_title_text_size)
        titleBarScale = 1f + (headingScale - 1f) * progress
        // top is 0 before layout, so the offset stays 0 until the page has been laid out.
        headerOffset = titleView.top * progress
        // The heading fades in as the strip arrives, and is fully shown only at progress 1.
        titleView.alpha = progress
    }

    /**
     * The page came on screen: logged, and the topics are fetched the first time.
     */
    fun onPageShown() {
        // Logged every time the page shows, not only the first time.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "board_creation")
            set(UsageEvent.CommonEventData.nav_from, "home_carousel")
        }.submit()
        // The flag is set only when topics arrive. A failed fetch lets the next showing retry, and
        // a showing during a running fetch starts another one.
        if (!topicsLoaded) {
            FlipboardManager.instance.flapClient.network.getRecommendedBoards(NullIntegerHolder.value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    topicsLoaded = true
                    boardsView.setTopics(it.editorialResults)
                }
                .bindToView(view)
                .subscribe(ApiSubscriber())
        }
    }
}
