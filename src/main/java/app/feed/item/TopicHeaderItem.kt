package app.feed.item

import flipboard.service.Section

/**
 * Topic header; it is neither full width, divided nor sticky.
 */
class TopicHeaderItem(val section: Section) : PackageItem(COMImage.Type.FEED_HEADER_TOPIC, false, false, false)
