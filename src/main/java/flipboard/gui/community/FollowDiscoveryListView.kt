/*
 * Fills up to five stacked recommendation rows from a bound feed item, preferring entries the user
 * doesn't already follow: section refs for profiles, or the item's child items for topics.
 * onFinishInflate creates the rows hidden. bind picks their content and wires each row's follow
 * callback to a shared iterator. onMeasure then hides rows that don't fit, onLayout stacks the
 * header and rows, and trackShown reports visibility and stamps the section's last-shown time.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.BaseItemView
import flipboard.gui.UiStrings
import flipboard.gui.section.SectionEvents
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.view.ContainerView

/**
 * Handles showing the content for follow discovery items (profiles and topics).
 * Supports interaction (next list etc), framing text
 */
class FollowDiscoveryListView : BaseItemView, SectionItemView, ContainerView {

    private var item: FeedItem? = null
    private var section : Section? = null
    private var itemIndex: Int = 0
    private val headerContainer by UiStrings.bindView<View>(this, R.id.follow_discovery_list_header)
    private val headerTextView by UiStrings.bindView<TextView>(this, R.id.follow_discovery_framing_header)
    private val subHeaderTextView by UiStrings.bindView<TextView>(this, R.id.follow_discovery_framing_sub_header)
    /**
     * These five rows are created once in onFinishInflate; bind and the measure pass only change
     * their content and visibility, never their count.
     */
    private val itemViews = mutableListOf<FollowDiscoveryItemView>()
    var sectionViewUsageTracker: SectionEvents? = null
    private val childViewMargin by UiStrings.bindDimen(this, R.dimen.comments_view_margin_half)
    private val space by UiStrings.bindDimen(this, R.dimen.item_space)

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun setActionListener(action: Int, listener: View.OnClickListener?) {

    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        // Profiles come from the section's item refs, the header keeps the title set in
        // onFinishInflate and the sub-header is hidden.
        if (item.feedType == "profile") {
            subHeaderTextView.visibility = View.GONE
            val ocfItemRefs = section.getItemRefs()
            val friendItems: MutableList<Section.RecommendationItem> = mutableListOf()
            for(item in ocfItemRefs){
                val remoteid = item.remoteId()
                val sec = FlipboardManager.instance.user.findSectionById(remoteid)
                // A ref counts as unfollowed when the user has no section with its id, or has one
                // for which isInUserToc is false.
                if(sec == null || !sec.isInUserToc()){
                    friendItems.add(item)
                }
            }
            // Fall back to all refs when every one is already followed
            val iterator: Iterator<Section.RecommendationItem> = if(friendItems.isEmpty()) {
                ocfItemRefs.iterator()
            } else {
                friendItems.iterator()
            }
            // One iterator feeds both the initial rows and every later follow, so each ref appears
            // at most once per bind. With 7 unfollowed refs, rows show refs 1 to 5, the first two
            // follows swap in refs 6 and 7, and later follows change nothing because the supplier
            // returns null.
            val nextSectionSupplier = {
                if(iterator.hasNext()) iterator.next() else null
            }
            // Rows beyond the number of refs are hidden, as an earlier bind may have shown them.
            for (itemView in itemViews) {
                val nextSection = nextSectionSupplier()
                if (nextSection != null) {
                    itemView.visibility = View.VISIBLE
                    itemView.setItem(nextSection)
                    itemView.onFollow = {
                        val sectionToSet = nextSectionSupplier()
                        if(sectionToSet != null){
                            // Fades the followed row out over 300 ms, swaps in the next ref when
                            // that ends, then fades it back in after a 500 ms delay.
                            val animView = it.animate().setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).alpha(0F)
                            animView.setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    it.setItem(sectionToSet)
                                    // animate() returns the same animator for the view, so the
                                    // listener is cleared here; otherwise the end of the fade-in
                                    // would run this callback again.
                                    it.animate().setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).alpha(1F).setListener(null).setStartDelay(500).start()
                                }
                            }).start()
                        }
                    }
                } else {
                    itemView.visibility = View.GONE
                }
                itemIndex++
            }
        }else if(item.feedType == "topic"){
            // Topic cards replace both header texts with the topic value-prop strings.
            headerTextView.text = context.getString(R.string.topic_rec_card_value_prop_header)
            subHeaderTextView.text = context.getString(R.string.topic_rec_card_value_prop_subheader)
            //Filter items down to ones we don't already follow.
            val topics = item.items
            // When item.items is null, no iterator exists, the supplier always returns null and
            // every row is hidden.
            val friendItems = topics?.filter {
                val sec = FlipboardManager.instance.user.findSectionById(it.remoteid)
                sec == null || !sec.isInUserToc()
            }
            // An empty filter result, meaning every topic is already followed, falls back to the
            // full list.
            val iterator = if(friendItems != null && friendItems.isNotEmpty()){
                friendItems.iterator()
            } else {
                topics?.iterator()
            }
            val nextTopicSupplier = {
                if(iterator != null && iterator.hasNext()) iterator.next() else null
            }
            for(itemView in itemViews){
                val nextTopic = nextTopicSupplier()
                if(nextTopic != null){
                    itemView.visibility = View.VISIBLE
                    itemView.setRecommendedTopicItem(nextTopic)
                    itemView.onFollow = {
                        val topicToSet = nextTopicSupplier()
                        if(topicToSet != null){
                            // Unlike the profile path, the fade-out here also waits 500 ms before
                            // it starts.
                            val animView = it.animate().setStartDelay(500).setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).alpha(0F)
                            animView.setListener(object: AnimatorListenerAdapter(){
                                override fun onAnimationEnd(animation: Animator) {
                                    //Order is important, remove listener before animating or causes an infinite loop
                                    it.setRecommendedTopicItem(topicToSet)
                                    it.animate().setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).alpha(1F).setListener(null).setStartDelay(500).start()
                                }
                            }).start()
                        }
                    }
                } else {
                    itemView.visibility = View.GONE
                }
                itemIndex++
            }
        }
    }

    override fun getItem(): FeedItem? {
        return item
    }

    /**
     * Cards of this kind report no enabled positions and can't be dismissed.
     */
    override fun isEnabledAt(position: Int): Boolean {
        return false
    }

    override fun isDismissible(): Boolean {
        return false
    }

    override fun getView(): View {
        return this
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Profile binds keep this uppercased title, and topic binds overwrite it.
        headerTextView.text = context.getString(R.string.follow_discovery_title).uppercase()
        headerTextView.visibility = View.VISIBLE
        // Every row gets top and bottom margins of childViewMargin, and the first also adds space
        // on top to clear the header. All rows start hidden until bind shows them.
        for (i in 1..5) {
            val followDiscoveryItemView = FollowDiscoveryItemView(context)
            itemViews.add(followDiscoveryItemView)
            addView(followDiscoveryItemView)
            var top = childViewMargin
            if(i == 1) {
                top += space
            }
            // The cast assumes addView gave the row margin layout params; any other params type
            // would throw here.
            val viewParams: MarginLayoutParams = followDiscoveryItemView.layoutParams as MarginLayoutParams
            viewParams.setMargins(viewParams.leftMargin, top, viewParams.rightMargin, childViewMargin)
            followDiscoveryItemView.layoutParams = viewParams
            followDiscoveryItemView.visibility = View.GONE
        }
    }

    override fun trackShown(isShown: Boolean): Boolean {
        val currentItem = this.item
        if (isShown && currentItem != null) {
            // The event is tagged recommended_profiles for profile items and recommended_topics
            // for any other feed type.
            sectionViewUsageTracker?.trackPageboxShown(section, currentItem, "pageboxList", if (currentItem.feedType == "profile") "recommended_profiles" else "recommended_topics")
        }
        if (isShown) {
            // The time is stored whenever the card is shown, even with no item bound; the return
            // value only echoes isShown.
            section?.meta?.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }

        return isShown
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight
        // The header and then each row are laid out with Gravity.CENTER between the paddings, and
        // each call's return value moves top down.
        top += BaseItemView.layoutChild(headerContainer, top, left, right, Gravity.CENTER)
        itemViews.forEach { itemView ->
            top += BaseItemView.layoutChild(itemView, top, left, right, Gravity.CENTER)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // This is the height left for rows after the padding and header; rows are taken in order
        // while they fit.
        var childViewAvailableHeight = height - paddingTop - paddingBottom
        measureChildView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        childViewAvailableHeight -= BaseItemView.getHeightWithMargins(headerContainer)

        itemViews.forEach { itemView ->
            measureChildWithMargins(itemView, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val measuredHeight = BaseItemView.getHeightWithMargins(itemView)
            // A row that is already hidden or no longer fits is set GONE and stays so until the
            // next bind shows it. With 1000 px available, a 200 px header and 250 px rows, three
            // rows fit (800, 550, 300, 50 left) and rows four and five are hidden.
            if (itemView.visibility ==  View.VISIBLE && childViewAvailableHeight >= measuredHeight) {
                childViewAvailableHeight -= measuredHeight
            } else {
                itemView.visibility = View.GONE
            }
        }

        // The card always takes the full size from the specs, whatever the rows use.
        setMeasuredDimension(width, height)
    }

}
