/*
 * Builds usage events for hints, story roundups, ad placements, widget taps, item entries, item
 * views, item displays and pageboxes, and submits most of them. Each method creates a UsageEvent
 * with an action and category, sets CommonEventData fields, then calls submit. magazineFlipEvent,
 * itemEvent and sectionEvent return the filled event unsubmitted, so the caller can add fields and
 * decide when to submit. itemEnter and itemViewed start from itemEvent, which fills section, item,
 * ad, paywall and referral fields; their own optional fields are set after that. itemEvent relies
 * on detailViewDisplayStyle, Ad.displayStyle, adType, describeMedia and FeedItem.source.
 */
package app.usage

import android.content.Intent
import android.os.Bundle
import androidx.collection.ArrayMap
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.toolbox.Joiner
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.toolbox.usage.UsageEvent.SourceData
import flipboard.util.ErrorReporter
import flipboard.util.NativeAdHelper

object UsageEvents {
    /**
     * Records only the hint type and user method, with no success field; submitHintTap is the same
     * except it also sets success to 1.
     */
    fun submitHint(hintType: EventDataType, userType: MethodEventData) {
        val event = UsageEvent.create(EventAction.hint, EventCategory.general)
        event.set(CommonEventData.type, hintType)
        event.set(CommonEventData.method, userType)
        event.submit()
    }

    fun submitHintTap(hintType: EventDataType, userType: MethodEventData) {
        val event = UsageEvent.create(EventAction.hint_tap, EventCategory.general)
        event.set(CommonEventData.type, hintType)
        event.set(CommonEventData.method, userType)
        event.set(CommonEventData.success, 1)
        event.submit()
    }

    /**
     * The item contributes only its partner id. nav_from is always "story_roundup", and view_count
     * is passed through unchanged.
     */
    fun storyRoundupEnter(section: Section, item: FeedItem, viewCount: Int) {
        val event = UsageEvent.create(EventAction.enter, EventCategory.general)
        event.set(CommonEventData.section_id, section.remoteId)
        event.set(CommonEventData.partner_id, section.partnerId)
        event.set(CommonEventData.item_partner_id, item.partnerID)
        event.set(CommonEventData.nav_from, "story_roundup")
        event.set(CommonEventData.view_count, viewCount)
        event.submit()
    }

    /**
     * Event when an ad placement is submitted
     * @param section  the section with the ad
     * @param ad the ad
     */
    @JvmStatic
    fun adPlacement(section: Section, position: Int, adUnitPosition: Int, ad: Ad) {
        // The whole event is built and submitted on a background task because
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread.
        FlipboardManager.instance.runInBackground {
            val event = UsageEvent.create(EventAction.ad_placement, EventCategory.general)
            event.set(CommonEventData.section_id, section.remoteId)
            event.set(CommonEventData.type, section.feedType)
            // page_num takes the ad's position and flip_count takes adUnitPosition.
            event.set(CommonEventData.page_num, position)
            event.set(CommonEventData.flip_count, adUnitPosition)
            // If the advertising-id lookup throws, the error is reported and the event is still
            // submitted, just without a success field.
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                if (adInfo != null) {
                    // Here success carries the limit-ad-tracking flag: 1 when the user limited ad
                    // tracking, 0 otherwise.
                    event.set(CommonEventData.success, if (adInfo.isLimitAdTrackingEnabled) 1 else 0)
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            event.set(CommonEventData.display_style, ad.displayStyle())
            event.set(CommonEventData.time_spent, ad.loadingTime)
            // target_id and method are set only when the section has ad hints and a DFP ad unit is
            // found in them. method holds that unit's "udid" key-value, which may be null.
            val adHints = section.meta.adHints
            if (adHints != null) {
                val adUnit = NativeAdHelper.findDfpAdUnit(adHints)
                if (adUnit != null) {
                    event.set(CommonEventData.target_id, adUnit.unit_id)
                    event.set(CommonEventData.method, adUnit.kvs?.get("udid"))
                }
            }
            event.submit()
        }
    }

    @JvmStatic
    fun itemEnter(item: FeedItem, section: Section?, navFrom: String?, displayStyle: String?) {
        // itemEvent already sets target_id (null here) and display_style. Both are written again
        // below, so the topic tag and any non-null caller style are the values assigned last.
        val itemEvent: UsageEvent = itemEvent(EventCategory.item, EventAction.enter,
            section, item, null)
        if (item.isPost)
            itemEvent[CommonEventData.method] = describeMedia(item)

        itemEvent[CommonEventData.target_id] = item.topicSectionLink?.topicTag
        itemEvent[CommonEventData.nav_from] = navFrom

        if (displayStyle != null) {
            itemEvent[CommonEventData.display_style] = displayStyle
        }

        // After the usage event is submitted, a "view_item" analytics event is logged. It always
        // has item_id and source; item_name and content_type are added only when non-null.
        itemEvent.submit(true)

        val bundle = Bundle()
        bundle.putString("item_id", item.id)
        bundle.putString("source", navFrom)
        item.title?.let {
            bundle.putString("item_name", it)
        }
        item.type?.let {
            bundle.putString("content_type", it)
        }
        FlipboardManager.instance.analytics.logEvent("view_item", bundle)
    }

    @JvmStatic
    fun magazineFlipEvent(magOwner: String?, navFrom: String): UsageEvent {
        // The event is returned unsubmitted. number_items is the user's magazine count at the
        // moment of creation, and type carries magOwner, which may be null.
        val event = UsageEvent.create(EventAction.tap_flip, EventCategory.magazine)
        event[CommonEventData.number_items] = FlipboardManager.instance.user.magazines.size
        event[CommonEventData.type] = magOwner
        event[CommonEventData.nav_from] = navFrom
        return event
    }

    @JvmStatic
    fun itemViewed(item: FeedItem, fromSection: Section?, success: Boolean, itemCount: Int,
                   pageNum: Int, timeSpent: Long, navFrom: String?, displayStyle: String?) {
        // flip_count and nav_from are always set, even when null. success is set only when true,
        // and time_spent and page_num only when above zero, so a zero page number leaves page_num
        // out.
        val event = itemEvent(EventCategory.item, EventAction.viewed, fromSection,
            item, null)
        if (item.isPost)
            event[CommonEventData.method] = describeMedia(item)
        if (success)
            event[CommonEventData.success] = 1
        event[CommonEventData.flip_count] = itemCount
        event[CommonEventData.nav_from] = navFrom
        if (timeSpent > 0)
            event[CommonEventData.time_spent] = timeSpent
        if (pageNum > 0)
            event[CommonEventData.page_num] = pageNum

        if (displayStyle != null) {
            event[CommonEventData.display_style] = displayStyle
        }

        event.submit(true)
    }

    @JvmStatic
    fun widgetTap(intent: Intent, sectionId: String?,
                  itemId: String?, item: FeedItem?) {
        // Widget type and tap type are read from the intent extras before those extras are removed
        // below; removing them first would leave type and method null.
        FlipboardManager.instance.setLaunchSource("widget")
        val usageEvent = UsageEvent.create(EventAction.tap, EventCategory.widget)
                .set(CommonEventData.type, intent.getStringExtra(FlipboardActivity.extraWidgetType))
                .set(CommonEventData.method, intent.getStringExtra(FlipboardActivity.extraWidgetTapType))
                .set(CommonEventData.section_id, sectionId)
                .set(CommonEventData.item_id, itemId)
        item?.apply {
            usageEvent[CommonEventData.item_partner_id] = partnerID
            usageEvent[CommonEventData.url] = sourceURL
        }
        usageEvent.submit()

        intent.removeExtra("launch_from")
        intent.removeExtra(FlipboardActivity.extraWidgetType)
        intent.removeExtra(FlipboardActivity.extraWidgetTapType)
        intent.removeExtra("extra_opened_from_widget")
    }

    fun FeedItem.source(): List<Map<String, Any?>>? {
        // Returns null when there are no referrers, otherwise one map per referring item. Each map
        // pairs the referrer's userid and service with this item's own userid and service as the
        // original ids, and null values are skipped. For example, two referrers give two maps with
        // the same original_id.
        return referredByItems?.map {
            val map = ArrayMap<String, Any?>()
            it.userid?.let { userId -> map[SourceData.id.name] = userId }
            it.service?.let { service -> map[SourceData.service_id.name] = service }
            this.userid?.let { originalId -> map[SourceData.original_id.name] = originalId }
            this.service?.let { originalService -> map[SourceData.original_service_id.name] = originalService }
            map
        }
    }

    @JvmStatic
    fun itemEvent(category: EventCategory, action: EventAction, section: Section?,
                  item: FeedItem, targetId: String?): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event[CommonEventData.section_id] = section.remoteId
            event[CommonEventData.partner_id] = section.partnerId
            event[CommonEventData.type] = section.feedType
        }
        event[CommonEventData.url] = item.sourceURL
        event[CommonEventData.item_id] = item.id
        // For section items the linked section's feed type is reported instead. For example, type
        // "section" with a section feedType of "magazine" gives "magazine"; with no section it
        // stays "section".
        event[CommonEventData.item_type] = item.type.let {
            if (it == "section") {
                item.section?.feedType ?: item.type
            } else {
                item.type
            }
        }
        event[CommonEventData.display_style] = item.detailViewDisplayStyle()
        event[CommonEventData.item_partner_id] = item.partnerID
        // Collects the remote ids of the magazine links in each referrer's original flip and
        // removes duplicates with toSet, then joins them with commas. For example, two referrers
        // flipped into magazine "m1" give "m1". Nothing is set when the set is empty.
        item.referredByItems?.let { referredBy ->
            val referredByMagazineIds = referredBy
                .mapNotNull { it.originalFlip?.sectionLinks }
                .flatten()
                .filter {
                    it.isMagazine
                }.map {
                    it.remoteid
                }.toSet()
            if (referredByMagazineIds.isNotEmpty()) {
                event[CommonEventData.magazine_list] = Joiner.join(",", referredByMagazineIds)
            }
        }
        val flintAd = item.flintAd
        // Item events for an item with a flint ad take ad fields from that ad. Section events take
        // them from the section's referring ad, and ad_id only when it is above zero. Other
        // categories get no ad fields.
        if (category == EventCategory.item && flintAd != null) {
            event[CommonEventData.ad_id] = flintAd.ad_id
            event[CommonEventData.ad_type] = adType(flintAd)
            if (section != null) {
                event[CommonEventData.referring_section_id] = section.remoteId
            }
        } else if (category == EventCategory.section && section != null) {
            val adId: Int = section.referringAdId
            if (adId > 0) {
                event[CommonEventData.ad_id] = adId
            }
            event[CommonEventData.ad_type] = section.referringAdType
            event[CommonEventData.referring_section_id] = section.referringSectionId
        }
        event[CommonEventData.server_properties] = item.findAdditionalUsage()

        // Paywall status and access level are added only for content services that have a paywall.
        if (Account.hasPaywall(item.contentService)) {
            val user = FlipboardManager.instance.user
            event[CommonEventData.partner_paywall_status] = user.paywallStatus(item.contentService)
            event[CommonEventData.partner_paywall_access_level] = user.paywallAccessLevel(item.contentService)
        }

        event[CommonEventData.source] = item.source()

        // target_id is assigned last and is written even when targetId is null.
        event[CommonEventData.target_id] = targetId
        return event
    }

    fun sectionEvent(
            category: EventCategory,
            action: EventAction,
            section: Section): UsageEvent {
        // Unlike itemEvent's section branch, ad_type, referring_section_id and
        // item_density_override are always set here. server_properties is set only when the
        // section has them.
        val event = UsageEvent.create(action, category)
        event[CommonEventData.section_id] = section.remoteId
        event[CommonEventData.partner_id] = section.partnerId
        event[CommonEventData.ad_type] = section.referringAdType
        event[CommonEventData.referring_section_id] = section.referringSectionId
        event[CommonEventData.item_density_override] = section.itemDensityOverride
        event[CommonEventData.type] = section.feedType
        val adId: Int = section.referringAdId
        if (adId > 0) {
            event[CommonEventData.ad_id] = adId
        }
        section.serverProperties?.let {
            event[CommonEventData.server_properties] = it
        }

        val partnerId = section.contentService
        if (Account.hasPaywall(partnerId)) {
            val user = FlipboardManager.instance.user
            event[CommonEventData.partner_paywall_status] = user.paywallStatus(partnerId)
            event[CommonEventData.partner_paywall_access_level] = user.paywallAccessLevel(partnerId)
        }

        return event
    }

    @JvmStatic
    fun adType(ad: Ad): String {
        // Full-page is checked first. Native ads with an item are then split into franchise,
        // magazine or item by the item's flags, with group winning over section. Any other ad
        // falls back to its own ad_type.
        if (ad.isFullPage) {
            return "full_page"
        }

        if (ad.isNative && ad.item != null) {
            return if (ad.item.isGroup) {
                "promoted_franchise"
            } else if (ad.item.isSection) {
                "promoted_magazine"
            } else {
                "promoted_item"
            }
        }

        return ad.ad_type
    }

    fun displayItem(section: Section, item: FeedItem, navFrom: String) {
        // The source map describes the original of the item's primary item, not the displayed
        // item. It is a single map, unlike the list from FeedItem.source.
        var primaryItem = item.primaryItem
        val original = primaryItem.findOriginal()
        if (original !== primaryItem) {
            primaryItem = original
        }
        val source = mapOf<String, Any>("id" to primaryItem.id, "service_id" to primaryItem.service)

        val usageEvent = UsageEvent.create(EventAction.display_item, EventCategory.section)
        if (item.isPost)
            usageEvent[CommonEventData.method] = describeMedia(item)

        usageEvent[CommonEventData.section_id] = section.remoteId
        usageEvent[CommonEventData.partner_id] = section.partnerId
        usageEvent[CommonEventData.server_properties] = item.findAdditionalUsage()
        usageEvent[CommonEventData.item_type] = item.type.let {
            if (it == "section") {
                item.section?.feedType ?: item.type
            } else {
                item.type
            }
        }
        usageEvent[CommonEventData.item_id] = item.id
        usageEvent[CommonEventData.url] = item.sourceURL
        // This event reports articlePartnerID, whereas itemEvent reports partnerID.
        usageEvent[CommonEventData.item_partner_id] = item.articlePartnerID
        usageEvent[CommonEventData.type] = section.feedType
        usageEvent[CommonEventData.source] = source
        usageEvent[CommonEventData.nav_from] = navFrom
        usageEvent.submit(true)
    }

    fun pageboxDisplay(sectionId: String?, displayStyle: String, type: String) {
        // pagebox_display carries only the section id, display style and type that the caller
        // passes.
        val usageEvent = UsageEvent.create(EventAction.pagebox_display, EventCategory.section)
        usageEvent[CommonEventData.section_id] = sectionId
        usageEvent[CommonEventData.display_style] = displayStyle
        usageEvent[CommonEventData.type] = type
        usageEvent.submit()
    }

    @JvmStatic
    fun describeMedia(item: FeedItem): String? {
        // A video here means an inline H.264 or YouTube item. An item with both a video and a
        // caption gives "with_video_and_caption", and one with neither returns null.
        val hasVideo = item.inlineH264OrYoutubeVideoItem != null
        val hasCaption = item.captionText != null
        if (hasVideo && hasCaption) {
            return "with_video_and_caption"
        } else if (hasVideo) {
            return "with_video"
        } else if (hasCaption) {
            return "with_caption"
        }
        return null
    }
}
