/*
 * Opens a section's screen for the single Section wrapped at construction. Factory builds that
 * Section from a section object, a feed or section link, a TOC entry, a search result, a drawer
 * item or a bare id. Several of these paths register it with the current user as a temporary
 * section when the user has none with that id, and applyAd tags it with ad data. The companion
 * exposes one shared factory plus static shortcuts for Java callers. launchActivity then either
 * diverts to a service login screen or starts SectionActivity for the wrapped section.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import app.usage.UsageEvents
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The private constructor leaves the Factory as the way to get an instance.
 */
class SectionNavigator private constructor(private val section: Section) {

    /**
     * Both helpers forward to launchActivity, keeping the default status flag and no configurator.
     */
    fun launch(context: Context, navFrom: String) {
        launchActivity(context, navFrom)
    }

    fun launchWithParams(context: Context, navFrom: String, parentSectionId: String?, parentItemId: String?, indexOfPage: Int) {
        launchActivity(context, navFrom, parentSectionId, parentItemId, indexOfPage)
    }

    /**
     * The defaults mean no parent section or item, indexOfPage -1 and isShowStatus false.
     */
    fun launchActivity(
            context: Context, navFrom: String, parentSectionId: String? = null, parentItemId: String? = null, indexOfPage: Int = -1,
            isShowStatus: Boolean = false, intentConfigurator: ((Intent) -> Unit)? = null
    ) {
        val sectionId = section.remoteId
        val intent: Intent
        val flipboardManager = FlipboardManager.instance
        // The section's remoteId doubles as the service name here. When that service needs sign-in
        // and the user has no account for it, a login screen opens for that service and the
        // section screen is not started.
        if (flipboardManager.requiresSignIn(sectionId)) {
            val user = flipboardManager.user
            if (!user.hasServiceAccount(sectionId)) {
                intent = Intent(context, ServiceLoginActivity::class.java)
                intent.putExtra("service", sectionId)
                intent.putExtra("extra_usage_login_opened_from", navFrom)
                context.startActivity(intent)
                return
            }
        }
        intent = SectionActivity.createIntent(context, sectionId, navFrom, parentSectionId, parentItemId, indexOfPage, isShowStatus)
        // The configurator runs after createIntent has filled in the extras and before the start,
        // so it can add to or replace them.
        intentConfigurator?.invoke(intent)
        context.startActivity(intent)
    }

    /**
     * The internal constructor keeps new instances inside the module; other callers share the
     * companion's factory.
     */
    class Factory internal constructor() {
        fun create(section: Section): SectionNavigator {
            val user = FlipboardManager.instance.user
            // A user section with the same remoteId only suppresses the temp registration. The
            // navigator still wraps the section passed in, unlike the TOC, search and drawer
            // factories, which wrap the user's existing one.
            if (user.findSectionById(section.remoteId) == null) {
                user.addTempSection(section)
            }
            return SectionNavigator(section)
        }

        fun createFromFeedLink(sectionLink: FeedSectionLink, ad: Ad? = null, section: Section? = null): SectionNavigator {
            // Throws if toValidSectionLink returns null.
            return createFromSectionLink(sectionLink.toValidSectionLink()!!, ad, section)
        }

        fun createFromSectionLink(sectionLink: ValidSectionLink, ad: Ad? = null, section: Section? = null): SectionNavigator {
            // Builds a fresh Section on every call; this path does no user lookup and makes no
            // addTempSection call.
            val targetSection = Section.fromSectionLink(sectionLink)
            applyAd(targetSection, ad, section)
            return SectionNavigator(targetSection)
        }

        fun createFromToc(tocSection: TocSection): SectionNavigator {
            val user = FlipboardManager.instance.user
            var section = user.findSectionById(tocSection.remoteid)
            if (section == null) {
                section = Section(tocSection)
                user.addTempSection(section)
            }
            return SectionNavigator(section)
        }

        fun createFromSearchResult(searchResultItem: SearchResultItem): SectionNavigator {
            val user = FlipboardManager.instance.user
            // remoteid is turned into a string with toString before the lookup, as in the drawer
            // factory.
            var section = user.findSectionById(searchResultItem.remoteid.toString())
            if (section == null) {
                section = Section(searchResultItem)
                user.addTempSection(section)
            }
            return SectionNavigator(section)
        }

        fun createFromDrawerItem(sectionItem: ContentDrawerListItemSection): SectionNavigator {
            val user = FlipboardManager.instance.user
            var section = user.findSectionById(sectionItem.remoteid.toString())
            if (section == null) {
                section = Section(sectionItem)
                user.addTempSection(section)
            }
            return SectionNavigator(section)
        }

        fun createFromSectionId(
                sectionId: String, title: String? = null, description: String? = null, service: String? = "flipboard", imageUrl: String? = null,
                ad: Ad? = null, section: Section? = null, extras: Map<String, Any>? = null
        ): SectionNavigator {
            // The ad and extras are applied to whatever section this returns, whether it was found
            // or newly made.
            val targetSection = FlipboardManager.instance.user.findOrCreateSection(sectionId, title, description, service, imageUrl, false)
            applyAd(targetSection, ad, section)
            // Called even when extras is null.
            targetSection.setExtras(extras)
            return SectionNavigator(targetSection)
        }

        /**
         * Does nothing without an ad. With one, it copies the ad's id, type and metric values onto
         * the section, and sets the referring section only when adSection is given.
         */
        private fun applyAd(section: Section, ad: Ad?, adSection: Section?) {
            if (ad != null) {
                section.setAdId(ad.ad_id)
                section.setAdType(UsageEvents.adType(ad))
                if (adSection != null) {
                    section.setReferringSectionId(adSection.remoteId)
                }
                section.setAdMetricValues(ad.metricValues)
            }
        }
    }

    /**
     * The shortcuts differ only in which factory arguments they pass. fromSectionId keeps the
     * "flipboard" service default, while fromSectionFields and create pass service explicitly, so
     * a null there reaches findOrCreateSection as null.
     */
    companion object {
        @JvmField
        val factory: Factory = Factory()

        @JvmStatic
        fun fromDrawerItem(drawerItem: ContentDrawerListItemSection): SectionNavigator = factory.createFromDrawerItem(drawerItem)

        @JvmStatic
        fun fromFeedLink(sectionLink: FeedSectionLink): SectionNavigator = factory.createFromFeedLink(sectionLink)

        @JvmStatic
        fun fromFeedLinkWithAd(sectionLink: FeedSectionLink, ad: Ad?, section: Section?): SectionNavigator = factory.createFromFeedLink(sectionLink, ad, section)

        @JvmStatic
        fun fromSection(section: Section): SectionNavigator = factory.create(section)

        @JvmStatic
        fun fromSectionId(sectionId: String): SectionNavigator = factory.createFromSectionId(sectionId)

        @JvmStatic
        fun fromSectionFields(sectionId: String, title: String?, description: String?, service: String?, imageUrl: String?): SectionNavigator = factory.createFromSectionId(sectionId, title, description, service, imageUrl)

        @JvmStatic
        fun create(sectionId: String, title: String?, description: String?, service: String?, imageUrl: String?, ad: Ad?, section: Section?): SectionNavigator = factory.createFromSectionId(sectionId, title, description, service, imageUrl, ad, section)

        @JvmStatic
        fun fromSectionDetails(
                sectionId: String, title: String?, description: String?, service: String?, imageUrl: String?,
                ad: Ad?, section: Section?, extras: Map<String, Any>?
        ): SectionNavigator = factory.createFromSectionId(sectionId, title, description, service, imageUrl, ad, section, extras)
    }
}
