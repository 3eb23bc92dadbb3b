/*
 * Package item carrying the Section shown in a topic feed header.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.Section

class TopicHeaderItem(val section: Section) : PackageItem(ViewType.FEED_HEADER_TOPIC, false, false, false)
