/*
 * Binds the profile header row. The header view shows the section, and the metric bar is filled
 * from the metrics of the first sidebar group that has any. The follower metric goes to the
 * header's follower count instead of the bar. Taps on followers or on any bar metric reach
 * actionHandler with the metric type.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.app.R
import io.reactivex.Observable
import flipboard.toolbox.Joiner
import app.rx.ApiSubscriber
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.util.bindToView

class ProfileHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionContainer.ItemActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_profile, parent, false)) {
    private val header: ProfileHeaderView = itemView.findViewById(R.id.feed_header_profile_header)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_profile_metric_bar)

    init {
        header.setOnFollowersClickListener { actionHandler.onMetricClicked("follower") }
        metricBar.setOnMetricClickListener { metricType ->
            actionHandler.onMetricClicked(metricType)
        }
    }

    override fun bind(packageItem: PackageItem) {
        packageItem as ProfileHeaderItem
        val section = packageItem.section
        header.bind(section)
        // A placeholder metric holds the bar until the real list is set. If no sidebar group has
        // metrics, the chain yields null and the placeholder stays.
        metricBar.addMetric(Metric("placeholder"))
        Observable.just(section.sidebarGroups).doOnNext { sidebarGroups ->
            sidebarGroups.firstOrNull {
                it.metrics != null
            }?.metrics?.asSequence()?.filter { metric ->
                if (metric.type == "follower") {
                    header.setFollowersCount(Joiner.format(itemView.resources.getString(R.string.follower_header_view_placeholder_format), metric.value))
                    false
                } else {
                    true
                }
            }?.take(4)?.toList()
                    ?.let {
                        metricBar.removeMetric("placeholder")
                        metricBar.setMetrics(it) { metricType -> "articles" == metricType }
                        metricBar.setSelectedMetric("articles")
                    }
        }.bindToView(itemView).subscribe(ApiSubscriber())
    }

}
