/*
 * Sends a link through the Button SDK's purchase path when remote flags and server config say the
 * URL qualifies, and otherwise runs a fallback the caller supplies. openWithButton asks
 * isButtonUrl whether the link qualifies, then hands off to launchPurchasePath. launchPurchasePath
 * adds a publisher reference and fetches a purchase path asynchronously. PurchasePathCallback
 * starts the fetched path, and its inner listener logs usage events and falls back on failure.
 * configureButton sets up the SDK with an app id picked by which app is running, and hasButtonItem
 * runs the same domain-config matching over a franchise's children.
 */
package app.button

import android.content.Context
import app.experiments.RemoteFlags
import app.usage.UsageEvents
import com.usebutton.sdk.Button
import com.usebutton.sdk.purchasepath.PurchasePath
import com.usebutton.sdk.purchasepath.PurchasePathListener
import com.usebutton.sdk.purchasepath.PurchasePathRequest
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ErrorReporter
import okhttp3.HttpUrl

object ButtonLinks {

    /**
     * Chooses the app id of the app that runs; any failure during configure is swallowed so
     * startup continues without Button.
     */
    fun configureButton(context: Context) {
        try {
            // ConfigCompleteListener discards the configure outcome, so a failed asynchronous
            // setup is not reported here either.
            Button.configure(
                context,
                if (FlipboardManager.instance.isBriefingPlus) {
                    RemoteFlags.briefingAppId
                } else {
                    RemoteFlags.flipboardAppId
                },
                ConfigCompleteListener
            )
        } catch (e: Throwable) {
            // ignore
        }
    }

    @JvmStatic
    fun openWithButton(
        url: String?,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        isFirstClick: Boolean,
        disclaimerShown: Boolean,
        skipDisclaimerCheck: Boolean,
        bypassDisclaimer: Boolean,
        openWithFallback: () -> Unit
    ) {
        // A null URL goes straight to the fallback. checkDomainsWithoutDisclaimer keeps its false
        // default here, so the publisher, magazine and domain-config checks decide.
        if (url != null && isButtonUrl(
                url = url,
                firstClick = isFirstClick,
                item = item,
                disclaimerShown = disclaimerShown,
                skipDisclaimerCheck = skipDisclaimerCheck,
                bypassDisclaimer = bypassDisclaimer
            )
        ) {
            launchPurchasePath(
                urlString = url,
                context = context,
                section = section,
                item = item,
                navFrom = navFrom,
                isFirstClick = isFirstClick,
                openWithFallback = openWithFallback
            )
        } else {
            openWithFallback()
        }
    }

    @JvmStatic
    fun launchPurchasePath(
        urlString: String,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        isFirstClick: Boolean,
        openWithFallback: () -> Unit
    ) {
        val startTime = System.currentTimeMillis()
        // An unparseable URL falls back before any SDK call is made.
        val url = HttpUrl.parse(urlString) ?: run {
            openWithFallback()
            return
        }
        val pubRef: String? = item?.sourceURL?.let { HttpUrl.parse(it)?.topPrivateDomain() }

        var launchUrl = urlString
        // Only the first config that has a pubRefParam and lists this URL's domain rewrites the
        // launch URL; the break leaves later matches unused.
        loop@ for (serviceConfig in ServiceConfig.current.buttonDomainConfigs) {
            serviceConfig.pubRefParam ?: continue
            if (serviceConfig.domains.contains(url.topPrivateDomain())) {
                launchUrl = url.newBuilder().run {
                    setQueryParameter(serviceConfig.pubRefParam, pubRef)
                    toString()
                }
                break@loop
            }
        }

        // The request carries the possibly rewritten URL, while the callback gets the original
        // urlString for error reports and analytics.
        val request = PurchasePathRequest(launchUrl)
        pubRef?.let {
            request.pubRef = it
        }

        // The fetch returns before the result arrives, and PurchasePathCallback decides between
        // starting the path and the fallback.
        Button.purchasePath().fetch(
            request,
            PurchasePathCallback(context, urlString, isFirstClick, startTime, item, section, navFrom, openWithFallback)
        )
    }

    @JvmStatic
    fun isButtonUrl(
        url: String,
        firstClick: Boolean,
        item: FeedItem?,
        disclaimerShown: Boolean = false,
        skipDisclaimerCheck: Boolean = false,
        bypassDisclaimer: Boolean = false,
        checkDomainsWithoutDisclaimer: Boolean = false
    ): Boolean {
        // With the remote flag off, no URL qualifies, whatever the other arguments are.
        if (!RemoteFlags.isButtonSdkEnabled) {
            return false
        }
        val urlLinking = HttpUrl.parse(url) ?: return false // if this fails, then we don't want to use Button
        // topPrivateDomain is null for hosts such as IP addresses, so those never qualify.
        val domain = urlLinking.topPrivateDomain() ?: return false
        val sectionRemoteId = item?.magazineSectionLink?.remoteid ?: item?.primaryItem?.magazineSectionLink?.remoteid
        // Magazine ids are matched both as given and with an "auth/" prefix, e.g. "abc" is also
        // tried as "auth/abc".
        val upgradedSectionRemoteId = sectionRemoteId?.let { if (it.startsWith("auth/")) it else "auth/$it" }

        // In this mode only buttonAdDomains is consulted, and every disclaimer and publisher rule
        // is skipped.
        if (checkDomainsWithoutDisclaimer) {
            if (ServiceConfig.current.buttonAdDomains?.contains(domain) == true) {
                return true
            }
        } else {
            // On a repeat click, any item whose source domain is a listed publisher domain
            // qualifies.
            if (!firstClick && ServiceConfig.current.buttonPublisherDomains.contains(item?.sourceDomain)) {
                return true
            }
            if (sectionRemoteId != null && ServiceConfig.current.buttonMagazines.any { it == sectionRemoteId || it == upgradedSectionRemoteId }) {
                return true
            }
            ServiceConfig.current.buttonDomainConfigs.forEach { serviceConfig ->
                val missingDisclaimer = serviceConfig.requireDisclaimer && !disclaimerShown
                // A config is skipped only on a first click when it requires a disclaimer that
                // wasn't shown and neither bypass flag is set. For example, firstClick=true,
                // requireDisclaimer=true and disclaimerShown=false with both flags false skips it.
                if (!firstClick || !missingDisclaimer || bypassDisclaimer || skipDisclaimerCheck) {
                    if (serviceConfig.shouldOpenWithButton(domain, urlLinking.host(), urlLinking.queryParameterNames().associateWith{urlLinking.queryParameterValues(it)})) {
                        return true
                    }
                }
            }
        }
        return false
    }

    @JvmStatic
    fun hasButtonItem(franchiseItem: FeedItem): Boolean {
        // The domain comes from the child's sourceDomain rather than from its parsed URL, and only
        // configs that require a disclaimer count.
        return (franchiseItem.items ?: emptyList()).any {
            val link = it.sourceURL ?: return@any false
            val urlLinking = HttpUrl.parse(link) ?: return@any false
            val domain = it.sourceDomain ?: return@any false
            ServiceConfig.current.buttonDomainConfigs.any { serviceConfig ->
                serviceConfig.requireDisclaimer && serviceConfig.shouldOpenWithButton(domain, urlLinking.host(), urlLinking.queryParameterNames().associateWith{urlLinking.queryParameterValues(it)})
            }
        }
    }

    /**
     * Carries the click context and start time, so both the fetch result and the later start
     * result report against the same click.
     */
    private class PurchasePathCallback(
        val context: Context,
        val url: String,
        private val isFirstClick: Boolean,
        val startTime: Long,
        val item: FeedItem?,
        val section: Section?,
        val navFrom: String,
        val openWithFallback: () -> Unit
    ) : PurchasePathListener {

        override fun onComplete(path: PurchasePath?, e: Throwable?) {
            // A returned path and an error can arrive together. In that case the path is still
            // started and the error is also reported.
            if (path != null) {
                path.start(context, StartResultListener())
            } else {
                openWithFallback()
            }
            if (e != null) {
                ErrorReporter.report(e, "url: $url. Purchase path: $path")
            }
        }

        private inner class StartResultListener : PurchasePath.Listener {
            /**
             * Every start result submits a generic enter event, with time_spent in milliseconds
             * since launchPurchasePath began. An item event follows whenever an item is present.
             */
            override fun onStartResult(e: Throwable?) {
                val success = e == null
                val analyticsEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                analyticsEvent[UsageEvent.CommonEventData.type] = "button"
                analyticsEvent[UsageEvent.CommonEventData.url] = url
                analyticsEvent[UsageEvent.CommonEventData.method] = if (isFirstClick) "first_click" else "second_click"
                analyticsEvent[UsageEvent.CommonEventData.time_spent] = (System.currentTimeMillis() - startTime)
                analyticsEvent[UsageEvent.CommonEventData.success] = if (success) 1 else 0
                analyticsEvent.submit(true)

                if (item != null) {
                    val analyticsItemEvent = UsageEvents.itemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, null, item, null)
                    analyticsItemEvent[UsageEvent.CommonEventData.type] = "button_original_item"
                    analyticsItemEvent[UsageEvent.CommonEventData.success] = if (success) 1 else 0
                    analyticsItemEvent.submit(true)
                }
                if (success) {
                    // Item enter and view events are logged only for a successful first click. A
                    // failed start runs the fallback so the link still opens.
                    if (isFirstClick && item != null) {
                        UsageEvents.itemEnter(item, section, navFrom, "button")
                        UsageEvents.itemViewed(item, section, false, 1, 1, 0L, navFrom, "button")
                    }
                } else {
                    openWithFallback()
                }
            }
        }
    }

    private object ConfigCompleteListener : Button.OnConfigureListener {
        override fun onComplete(e: Throwable?) { /* do nothing */ }
    }
}
