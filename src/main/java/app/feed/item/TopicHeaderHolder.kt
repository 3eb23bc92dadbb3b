/*
 * View holder for a topic feed header. Binding sets the cleaned section title, then subscribes to
 * the section's follower metric, formats it, and writes it into the count view on the main thread.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import app.rx.ApiSubscriber
import flipboard.toolbox.observeOnMain
import app.util.setTextOrHide
import flipboard.gui.section.SectionTitles
import flipboard.util.TextUtil
import flipboard.util.bindToView

class TopicHeaderHolder(
        parent: ViewGroup
) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_topic, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.feed_header_topic_title)
    private val followersCountView = itemView.findViewById<TextView>(R.id.feed_header_topic_followers_count)

    override fun bind(packageItem: PackageItem) {
        val section = (packageItem as TopicHeaderItem).section
        titleView.text = section.title?.let { TextUtil.cleanText(it) }
        // Each bind starts its own subscription. A metric with a null value maps to an empty
        // string instead of a formatted count, and that string is what reaches setTextOrHide.
        section.getMetric("follower")
                .map {
                    it.value?.let { SectionTitles.formatFollowers(itemView.context, it) } ?: ""
                }
                .observeOnMain()
                .doOnNext { followersCountView.setTextOrHide(it) }
                .bindToView(itemView)
                .subscribe(ApiSubscriber())
    }
}
