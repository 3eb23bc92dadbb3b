/*
 * Turns the ad records of a feed slot into Observable<AdHolder> streams, and requests ads from DFP
 * through the Google Mobile Ads library when a record needs it. fetchAdsInOrder, fetchFirstAd and
 * requestDfpRedirect all go through getSingleAdObservable. That method reads the limit-ad-tracking
 * state on an IO thread, then on the main thread builds targeting key-values and banner sizes and
 * picks a loader by ad type: the Facebook mapper, handleDfpMraidAd, requestDfpNativeAd, or a
 * direct pass-through. requestDfpNativeAd registers several format listeners on one AdLoader. They
 * all push into one serialized ReplaySubject, which a configured timeout bounds. Results are
 * written into the shared AdHolder, Ad and FeedItem objects in place, and normalizeAdItem links
 * each item back to its holder.
 */
package flipboard.util

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.google.android.gms.ads.formats.OnPublisherAdViewLoadedListener
import com.google.android.gms.ads.formats.PublisherAdViewOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.gui.section.item.DfpBannerView
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.Image
import flipboard.model.ads.AdSize
import flipboard.service.AdApi
import flipboard.service.AdManager2
import flipboard.service.AdManager2.AdHolder
import flipboard.service.FeatureFlags
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject
import io.reactivex.subjects.Subject
import app.adsession.AdSessionOptions
import app.experiments.Experiments
import lib.toolbox.hasBundleStatus
import lib.toolbox.isNotNullOrEmpty
import flipboard.toolbox.observeOnMain
import app.rx.ApiSubscriber
import app.rx.ValueHolder
import flipboard.toolbox.subscribeOnIo
import app.toolkit.applySchedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Helper for loading DFP native, custom template and banner (mraid) ads.
 */
object NativeAdHelper {

    /**
     * Returns the first hint unit of type "dfp" that has a unit id, or null when none matches,
     * including when the unit list is empty; getSingleAdObservable uses the result both as a
     * source of targeting kvs and as the unit id that replaces an item's own.
     */
    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? {
        return adHints.units.find {
            it.type == "dfp" && it.unit_id != null
        }
    }

    /**
     * Passes both the configured minimum and a fixed reference version ("3.2.7" for briefing,
     * "4.2.30" otherwise) through FlipboardManager.compareVersion. The format counts as supported
     * when the first result is not greater than the second. Every DFP format gate in this object
     * goes through here.
     */
    private fun isAppVersionSupported(minSupported: String?, isBriefing: Boolean): Boolean {
        if (minSupported == null) {
            // without a minimum version the format is never supported
            return false
        }

        val lower = FlipboardManager.instance.compareVersion(minSupported)
        val upper = FlipboardManager.instance.compareVersion(if (isBriefing) "3.2.7" else "4.2.30")
        return lower <= upper
    }

    @JvmStatic
    fun buildBannerSizes(
        imgWidth: Int,
        imgHeight: Int,
        adQueryConfig: AdSessionOptions,
        isBriefing: Boolean
    ): List<DfpAdSize> {

        // The config maps a size key such as "300x250" to a minimum version; a key absent from the
        // map yields null, which isAppVersionSupported treats as unsupported.
        val minSupportedBannerHeightMap = if (isBriefing)
            ServiceConfig.current.dfpMinAppVersionBannerBriefing
        else
            ServiceConfig.current.dfpMinAppVersionBanner

        val list = mutableListOf<DfpAdSize>()
        // Each size needs its own session flag as well as room in the image slot. Example: a
        // 320x480 slot with clickable and skippable set passes the 300x250 check (320 > 300, 480 >
        // 250) but fails 300x600 because 480 is not above 600.
        if (adQueryConfig.clickable
                && imgWidth > 300
                && imgHeight > 250
                && isAppVersionSupported(minSupportedBannerHeightMap["300x250"], isBriefing)) {
            // DfpAdSize takes height before width, so this is the 300-wide, 250-high size that the
            // TAM check in getSingleAdObservable looks for.
            list.add(DfpAdSize(250, 300))
        }
        if (adQueryConfig.skippable
                && imgWidth > 300
                && imgHeight > 600
                && isAppVersionSupported(minSupportedBannerHeightMap["300x600"], isBriefing)) {
            list.add(DfpAdSize(600, 300))
        }
        if (adQueryConfig.muted
                && isAppVersionSupported(minSupportedBannerHeightMap["1x1"], isBriefing)) {
            // The 1x1 size has no image-size limit; requestDfpNativeAd treats its presence as the
            // signal to register the FSA custom template listener.
            list.add(DfpAdSize(1, 1))
        }
        return list
    }

    /**
     * Tries the ads in list order and emits the first one that loads, falling back to a "no-ad"
     * holder. The list must hold at least one ad, since ads[0] and ads.first() are read
     * unconditionally.
     */
    @JvmStatic
    fun fetchAdsInOrder(
        ads: List<Ad>,
        imgWidth: Int,
        imgHeight: Int,
        isBriefing: Boolean,
        isReusableView: Boolean,
        isRedirectedFromSubscribeModal: Boolean,
        adQueryConfig: AdSessionOptions,
        section: Section? = null,
        item: FeedItem? = null,
        slotId: Int = -1
    ): Observable<AdHolder> {
        // With the flag set, every passed ad loses its verification scripts and pre-embedded flag
        // before any request; the Ad objects are changed in place, so callers see the change too.
        if (FeatureFlags.instance.disableOpenMeasurementSDK) {
            for (ad in ads) {
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }

        // The TAM decision is made once and applied to every candidate ad in the chain.
        val shouldUseTAM = shouldUseTam(isBriefing)

        // Each candidate's observable is subscribed only when the previous one errors. With ads
        // [A, B, C], a failing A falls through to B, a failing B to C, and a failing C reaches the
        // onErrorReturn below.
        var networkAdObservable = getSingleAdObservable(ads[0], imgWidth, imgHeight, isBriefing, isReusableView, isRedirectedFromSubscribeModal, adQueryConfig, section, item, forceTam = shouldUseTAM, slotId = slotId)
        for (i in 1 until ads.size) {
            val nextObservable = getSingleAdObservable(ads[i], imgWidth, imgHeight, isBriefing, isReusableView, isRedirectedFromSubscribeModal, adQueryConfig, section, item, forceTam = shouldUseTAM, slotId = slotId)
            networkAdObservable = networkAdObservable.onErrorResumeNext(nextObservable)
        }
        // Instead of an error, the final fallback mutates the first ad into "no-ad" and wraps it,
        // so subscribers always receive one holder.
        return networkAdObservable
            .onErrorReturn { AdHolder(ads.first().apply { ad_type = "no-ad" }) }
            .applySchedulers()
    }

    // Requests the dfp_redirect ad of the list, or a placeholder no-ad when there is none.
    @JvmStatic
    fun fetchFirstAd(
            ads: List<Ad>,
            imgUrlWidth: Int,
            imgUrlHeight: Int,
            isBriefing: Boolean,
            isReusableView: Boolean,
            isRedirectedFromSubscribeModal: Boolean,
            adQueryConfig: AdSessionOptions,
            section: Section? = null,
            item: FeedItem? = null,
            slotId: Int = -1
    ): Observable<AdHolder> {

        // first ad that is not a dfp redirect, offered for flint header bidding
        val redirectDfpAd = ads.find { it.sub_type != "dfp_redirect" }

        // A list with no dfp_redirect ad gets a fresh Ad typed "no-ad", so a request still runs
        // through getSingleAdObservable.
        val dfpAd: Ad = ads.find {
            it.sub_type == "dfp_redirect"
        } ?: Ad().also {
            it.ad_type = "no-ad"
        }

        // redirectDfpAd is passed along so that its flcpm can be sent as FLCPM targeting and, if
        // the DFP request fails, it can be served in place of the DFP ad.
        val adObservable = getSingleAdObservable(
                dfpAd, imgUrlWidth, imgUrlHeight, isBriefing, isReusableView, isRedirectedFromSubscribeModal,
                adQueryConfig, section, item, forceTam = shouldUseTam(isBriefing),
                slotId = slotId, redirectDfpAd = redirectDfpAd).onErrorReturn {
            // On error the first ad of the list, not dfpAd, is the one marked "no-ad" and emitted.
            val firstAd = ads.first()
            firstAd.ad_type = "no-ad"
            AdHolder(firstAd)
        }
        return adObservable.applySchedulers()
    }

    /**
     * Wraps the callback-based DTBAdRequest in an Observable that emits exactly one map and
     * completes: the response's custom params on success, an empty map on failure. Because it
     * never errors, the DFP request that follows it in getSingleAdObservable runs even when this
     * bid fails.
     */
    @JvmStatic
    fun createAmazonTamObservable(): Observable<Map<String, Any>> {
        return Observable.create<Map<String, Any>> { emitter ->
            val amazonHalfInterstitialSlot = DTBAdSize(300, 250, if (FlipboardManager.instance.isAltAdUnit) "AMAZON_TAM_SLOT_UUID_ALT" else "AMAZON_TAM_SLOT_UUID")

            // One 300x250 slot is requested, and the slot UUID string depends on isAltAdUnit.
            val adLoader = DTBAdRequest()
            adLoader.setSizes(amazonHalfInterstitialSlot)
            adLoader.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    if (AdManager2.log.isEnabled) {
                        AdManager2.log.d("Amazon TAM request failed, error: ${adError.message}")
                    }
                    // An empty map rather than an error, so `tamCustomTargetingKeyValues + kvs`
                    // downstream simply adds nothing.
                    emitter.onNext(mapOf())
                    emitter.onComplete()
                }

                override fun onSuccess(adResponse: DTBAdResponse) {
                    val customTargeting = adResponse.defaultDisplayAdsRequestCustomParams
                    if (AdManager2.log.isEnabled) {
                        AdManager2.log.d("Amazon TAM request loaded, custom parameters: ${customTargeting.entries.joinToString { "${it.key}=${it.value}" }}")
                    }
                    emitter.onNext(customTargeting)
                    emitter.onComplete()
                }
            })
        }
    }

    /**
     * Builds a synthetic native "dfp_redirect" ad for an explicit unit id and requests it as a
     * non-briefing, reusable-view ad. The promoted collection listener uses it to load a companion
     * ad.
     */
    fun requestDfpRedirect(
            section: Section?,
            dfpUnitId: String,
            imgUrlWidth: Int,
            imgUrlHeight: Int
    ): Observable<AdHolder> {
        val redirectDfp = Ad()
        redirectDfp.ad_type = "native"
        redirectDfp.sub_type = "dfp_redirect"
        redirectDfp.item = FeedItem("dfp-redirect")
        redirectDfp.item.dfp_unit_id = dfpUnitId
        // skipsPrecache = false keeps the given unit id from being replaced by a section hint
        // unit, and it also stops requestDfpNativeAd from applying the unit id override
        // preference; forceTam = false skips the TAM bid.
        return getSingleAdObservable(redirectDfp, imgUrlWidth, imgUrlHeight, false, true, false, section = section, skipsPrecache = false, forceTam = false, slotId = -1)
    }

    /**
     * Briefing and non-briefing surfaces are switched off by separate feature flags; TAM is used
     * unless the matching flag disables it.
     */
    private fun shouldUseTam(isBriefing: Boolean): Boolean {
        return if (isBriefing) {
            !FeatureFlags.instance.disableAmazonTAMBriefing
        } else {
            !FeatureFlags.instance.disableAmazonTAM
        }
    }

    /**
     * Resolves one ad to an AdHolder stream. It first reads the advertising id state off the main
     * thread, then returns to the main thread to build targeting and start the loader for the ad's
     * type, and finally attaches brand safety keys when the ad names any.
     */
    private fun getSingleAdObservable(
        ad: Ad,
        imgUrlWidth: Int,
        imgUrlHeight: Int,
        isBriefing: Boolean,
        isReusableView: Boolean,
        isRedirectedFromSubscribeModal: Boolean,
        adQueryConfig: AdSessionOptions = AdSessionOptions(),
        section: Section? = null,
        item: FeedItem? = null,
        skipsPrecache: Boolean = true,
        forceTam: Boolean = false,
        slotId: Int = -1,
        redirectDfpAd: Ad? = null
    ): Observable<AdHolder> {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, so
        // the lookup starts on the IO scheduler.
        return Observable.just(0)
            .subscribeOnIo()
            .map {
                // The result is wrapped in ValueHolder so that a null value can travel through the
                // stream. It holds "1" or "0" when an advertising id exists, and null when there
                // is no id or the lookup throws.
                var limitAdTracking: ValueHolder<String?>? = null
                try {
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                    if (info != null) {
                        limitAdTracking = if (info.id != null) {
                            ValueHolder(if (info.isLimitAdTrackingEnabled) "1" else "0")
                        } else {
                            ValueHolder<String?>(null)
                        }
                    }
                } catch (e: Exception) {
                    // Any lookup failure gives a null value, so no limit_ad_tracking key is sent
                    // rather than the request failing.
                    limitAdTracking = ValueHolder<String?>(null)
                }
                limitAdTracking
            }
            .observeOnMain()
            .flatMap { limitAdTracking ->
                if (AdManager2.log.isEnabled) {
                    AdManager2.log.d("Ad position: $slotId, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} ")
                }
                // The slot position is stored on the ad; requestDfpNativeAd later uses it to
                // rotate through a comma-separated unit id override.
                ad.position = slotId
                val adHolder = AdHolder(ad)
                // Hints on the item take precedence over the section's hints; with neither, there
                // is no DFP unit and the redirect branch needs the item's own dfp_unit_id.
                val adHints = item?.adhints ?: section?.meta?.adHints
                val dfpAdUnit = if (adHints != null) findDfpAdUnit(adHints) else null
                val bannerSizes = buildBannerSizes(imgUrlWidth, imgUrlHeight, adQueryConfig, isBriefing)
                // The unit's kvs are copied into a new map so that the per-request keys added
                // below never change the shared AdUnit.
                val kvs: MutableMap<String, Any> = dfpAdUnit?.kvs?.toMutableMap() ?: mutableMapOf()
                if (isRedirectedFromSubscribeModal) {
                    kvs["ngl"] = "1"
                }
                limitAdTracking?.value?.let {
                    kvs["limit_ad_tracking"] = it
                }
                // ad_position and autoplay_video_ok are always present; the
                // buildPublisherAdRequest loop sends these non-list values as strings, so slot -1
                // goes out as "-1".
                kvs["ad_position"] = slotId
                val canAutoplayVideo = VideoUtil.canAutoplay() && isReusableView
                var flintBidIncluded = false
                kvs["autoplay_video_ok"] = if (canAutoplayVideo) "1" else "0"
                // The Flint bid joins only when the redirect ad has a flcpm and is either not VAST
                // or autoplay is allowed. Example: a VAST redirect ad with canAutoplayVideo false
                // sends no FLCPM and is not passed on as a fallback.
                if (redirectDfpAd != null) {
                    val flcpm = redirectDfpAd.flcpm
                    if (flcpm != null) {
                        if (AdManager2.log.isEnabled) {
                            AdManager2.log.d("flint header bidding: flcpm $flcpm ad_type ${redirectDfpAd.ad_type} sub_type ${redirectDfpAd.sub_type} ")
                        }
                        if (!redirectDfpAd.isVast || canAutoplayVideo) {
                            kvs["FLCPM"] = flcpm
                            flintBidIncluded = true
                        }
                    }
                }

                // Branches are checked top to bottom and the first match wins, so a Facebook ad
                // never reaches the DFP branches whatever its ad_type.
                val adObservable: Observable<AdHolder> = when {
                    ad.isFacebookAd -> FacebookAdMapper.loadNativeAd(adHolder, isBriefing)
                    ad.ad_type == "standard" && ad.item.isMraidAdx -> handleDfpMraidAd(adHolder, isBriefing, bannerSizes)
                    // Native adx requests send no banner sizes and no fallback ad, so only the
                    // native and custom template listeners can answer.
                    ad.ad_type == "native" && ad.item.isNativeAdx -> requestDfpNativeAd(adHolder, isBriefing, imgUrlWidth, imgUrlHeight, null, kvs, false, null)
                    // The redirect branch needs a unit id either from the hints or already on the
                    // item.
                    ad.ad_type == "native" && ad.item != null && ad.item.isDfpRedirect && (dfpAdUnit != null || ad.item.dfp_unit_id != null) -> {
                        // When skipsPrecache is true, the hint unit overwrites the item's own unit
                        // id; requestDfpRedirect passes false to keep the id it set.
                        if (skipsPrecache && dfpAdUnit != null) {
                            adHolder.ad.item.dfp_unit_id = dfpAdUnit.unit_id
                        }
                        // TAM runs only when the 300x250 size is offered. In
                        // `tamCustomTargetingKeyValues + kvs` the right-hand map wins on duplicate
                        // keys, so a key present in both keeps the kvs value.
                        if (forceTam && bannerSizes.any { it.width == 300 && it.height == 250 }) {
                            createAmazonTamObservable()
                                .subscribeOnIo()
                                .flatMap { tamCustomTargetingKeyValues ->
                                    requestDfpNativeAd(adHolder, isBriefing, imgUrlWidth, imgUrlHeight, bannerSizes,
                                            tamCustomTargetingKeyValues + kvs, adQueryConfig.promotedCollection,
                                            if (flintBidIncluded) redirectDfpAd else null, skipsPrecache)
                                }
                        } else {
                            // The same request without the TAM bid; promotedCollection fills the
                            // hasDfpRedirectAd parameter, which enables the promoted collection
                            // template.
                            requestDfpNativeAd(adHolder, isBriefing, imgUrlWidth, imgUrlHeight, bannerSizes, kvs,
                                    adQueryConfig.promotedCollection, if (flintBidIncluded) redirectDfpAd else null, skipsPrecache)
                        }
                    }
                    // Valid first-party ads need no network request and are emitted as they are
                    // after normalizing. A VAST video additionally needs a reusable view and
                    // errors otherwise, so the fetchAdsInOrder chain moves on to the next ad.
                    ad.isValid && !ad.isThirdPartyNetworkAd -> {
                        if (ad.isVast && !isReusableView) {
                            Observable.error<AdHolder>(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                        } else {
                            normalizeAdItem(adHolder)
                            Observable.just(adHolder)
                        }
                    }
                    else -> Observable.error<AdHolder>(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
                }

                // If the ad carries a non-blank brandsafety string, the stream waits for AdApi to
                // return the keys, stores them on adHolder and then emits adHolder; otherwise it
                // passes on the loaded holder unchanged.
                adObservable.flatMap { loaded ->
                    val brandsafety = ad.brandsafety
                    if (brandsafety != null && !brandsafety.isBlank()) {
                        AdApi.fetchBrandSafetyKeys(brandsafety)
                            .doOnNext { adHolder.brandSafetyKeys = it }
                            .map { adHolder }
                    } else {
                        Observable.just(loaded)
                    }
                }
            }
    }

    /**
     * Hides the caret on the original item and returns a new "native-ad" item that refers to it.
     * The new item shares its id, holder and custom template ad; normalizeAdItem uses it to
     * replace plain items.
     */
    @JvmStatic
    private fun wrapDfpRedirectItem(
        item: FeedItem,
        adHolder: AdHolder
    ): FeedItem {

        item.hideCaretIcon = true

        val newItem = FeedItem().apply {
            type = "native-ad"
            refersTo = item
            id = item.id
            this.adHolder = adHolder
            dfpNativeCustomTemplateAd = item.dfpNativeCustomTemplateAd
        }

        return newItem
    }

    /**
     * Builds the targeting for every DFP request in this object. Defaults are set first and
     * extraTargetingParams is put over them, so a caller key like "connection" replaces the
     * default. List values become multi-value targeting and everything else is sent via toString;
     * for example ["a", 2] becomes ["a", "2"].
     */
    private fun buildPublisherAdRequest(extraTargetingParams: Map<String, Any>?): PublisherAdRequest {
        val builder = PublisherAdRequest.Builder()
        val targetingParams = mutableMapOf<String, Any>()
        targetingParams["connection"] = AdApi.getConnectionType()
        targetingParams["experiments"] = Experiments.getRunningExperimentsList()

        // bundle_status is sent only when the app context reports a bundle status, and is left out
        // otherwise rather than sent as "0".
        if (FlipboardManager.instance.appContext.hasBundleStatus()) {
            targetingParams["bundle_status"] = "1"
        }

        // extra targeting params override the defaults above
        if (extraTargetingParams != null) {
            targetingParams.putAll(extraTargetingParams)
        }

        for (entry in targetingParams) {
            val key = entry.key
            val value = entry.value
            if (value is List<*>) {
                val manyValues = mutableListOf<String>()
                value.forEach {
                    manyValues += it.toString()
                }
                builder.addCustomTargeting(key, manyValues)
            } else {
                builder.addCustomTargeting(key, value.toString())
            }
        }

        // A "udid" key that arrives through the extra params as a String is also set as the
        // publisher provided id; values of other types are only sent as targeting.
        val udid = targetingParams["udid"]
        if (udid is String) {
            builder.setPublisherProvidedId(udid)
        }

        if (AdManager2.log.isEnabled) {
            AdManager2.log.d("DFP request info: Targeting key/values: ${targetingParams.entries.joinToString { "${it.key}=${it.value}" }}")
        }
        return builder.build()
    }

    /**
     * Maps the named text and image assets of a custom template ad into an inner "native-adx" item
     * and wraps it in an outer "native-ad" item with id "ad-<ad_id>". Text assets go through
     * sanitizeText, so "_" or blank become null. The click_url is kept unsanitized.
     */
    @JvmStatic
    private fun buildCustomTemplateItem(nca: NativeCustomTemplateAd, adHolder: AdHolder): FeedItem {
        val item = FeedItem().apply {
            // The inner id comes from the template object's hashCode, so two loads of the same
            // creative get different ids.
            id = "synthetic-dfp-native-ad-${nca.hashCode()}"
            type = "native-adx"
            dfpNativeCustomTemplateAd = nca
            title = nca.getText("headline")?.toString()?.sanitizeText()
            strippedExcerptText = nca.getText("body")?.toString()?.sanitizeText()
            authorDisplayName = nca.getText("advertiser")?.toString()?.sanitizeText()
            callToActionText = nca.getText("call_to_action")?.toString()?.sanitizeText()
            sourceURL = nca.getText("click_url")?.toString()
            // The main image keeps its drawable and records the drawable's intrinsic size as its
            // original size; the logo below keeps only url and drawable.
            nca.getImage("image")?.let {
                image = Image(
                        url = it.uri.toString()
                ).apply {
                    drawable = it.drawable
                    original_width = it.drawable.intrinsicWidth
                    original_height = it.drawable.intrinsicHeight
                }
            }
            nca.getImage("logo")?.let {
                authorImage = Image(
                        url = it.uri.toString()
                ).apply {
                    drawable = it.drawable
                }
            }
        }
        // The inner item is linked to the holder before wrapping, so both layers point at the same
        // AdHolder.
        item.adHolder = adHolder
        return FeedItem().apply {
            type = "native-ad"
            refersTo = item
            id = "ad-${adHolder.ad.ad_id}"
            dfpNativeCustomTemplateAd = nca
            this.adHolder = adHolder
        }
    }

    /**
     * Same two-layer structure as buildCustomTemplateItem, but fed from the UnifiedNativeAd
     * fields. Only the first image is used, and no source URL or author image is set.
     */
    @JvmStatic
    private fun buildUnifiedNativeItem(nca: UnifiedNativeAd, adHolder: AdHolder): FeedItem {
        val item = FeedItem().apply {
            id = "synthetic-dfp-native-ad-${nca.hashCode()}"
            type = "native-adx"
            dfpUnifiedNativeAd = nca
            title = nca.headline?.sanitizeText()
            strippedExcerptText = nca.body?.sanitizeText()
            authorDisplayName = nca.advertiser?.sanitizeText()
            callToActionText = nca.callToAction?.sanitizeText()
            nca.images.firstOrNull()?.let {
                image = Image(
                    url = it.uri.toString()
                ).apply {
                    drawable = it.drawable
                    original_width = it.drawable.intrinsicWidth
                    original_height = it.drawable.intrinsicHeight
                }
            }
        }
        item.adHolder = adHolder
        return FeedItem().apply {
            type = "native-ad"
            refersTo = item
            id = "ad-${adHolder.ad.ad_id}"
            dfpUnifiedNativeAd = nca
            this.adHolder = adHolder
        }
    }

    // Fills a promoted collection group item with the data of its custom template ad.
    private fun applyCustomTemplate(item: FeedItem, nca: NativeCustomTemplateAd): FeedItem {
        val presentedBy = nca.getText("PresentedBy")?.toString()?.sanitizeText()
        val headerImage = nca.getImage("logo")
        val advertiserName = nca.getText("advertisername")?.toString()?.sanitizeText()
        val authorUsername = nca.getText("ProfileID")?.toString()?.sanitizeText()

        item.apply {
            dfpNativeCustomTemplateAd = nca
            this.advertiserName = advertiserName
            this.presentedBy = presentedBy
            this.authorUsername = authorUsername
            if (headerImage != null) {
                // Existing render hints are kept and only their headerImage is set; new hints are
                // created only when the item had none. Without a logo asset the hints are left
                // untouched.
                groupRenderHints = (groupRenderHints ?: FeedItemRenderHints()).apply {
                    this.headerImage = Image(
                            url = headerImage.uri.toString()
                    )
                }
            }
        }
        return item
    }

    // "_" and blank values count as missing
    private fun String.sanitizeText(): String? {
        // Only an exact "_" is dropped here; a value such as " _ " falls to the blank check and,
        // not being blank, is returned as is.
        if (this == "_") return null
        if (isBlank()) return null
        return this
    }

    /**
     * Loads a banner-only DFP ad into a PublisherAdView. On load it turns the ad into a
     * "standard"/"mraid-adx" ad that carries a DfpBannerView. requestDfpNativeAd also uses this
     * path when the native format version is not supported.
     */
    @JvmStatic
    fun handleDfpMraidAd(adHolder: AdHolder, isBriefing: Boolean, bannerSizes: List<DfpAdSize>? = null, extraTargetingParams: Map<String, Any>? = null): Observable<AdHolder> {
        Breadcrumbs.add("NativeAdHelper:handleDfpMraidAd")
        if (AdManager2.log.isEnabled) {
            AdManager2.log.d("[ Loading DFP banner ad... ]")
        }

        // Here the override preference replaces the unit id as a whole; unlike requestDfpNativeAd,
        // a comma-separated value is not split by position.
        val adUnitIdOverride = FlipboardManager.instance.sharedPreferences.getString("dfp_ad_unit_id_override", null)
        if (adUnitIdOverride != null) {
            adHolder.ad.item.dfp_unit_id = adUnitIdOverride
        }

        if (AdManager2.log.isEnabled) {
            AdManager2.log.d("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${bannerSizes?.joinToString { "${it.width}x${it.height}" }}")
        }

        // A serialized ReplaySubject lets the ad callbacks emit from any thread, and a value sent
        // before the caller subscribes is replayed to it.
        val mraidAdObservable = ReplaySubject.create<AdHolder>().toSerialized()

        // Without banner sizes no request is made; the problem is reported, and the caller ends on
        // the timeout below unless an observer is already attached.
        if (bannerSizes.isNotNullOrEmpty()) {
            val adUnitId = adHolder.ad.item.dfp_unit_id

            val adView = PublisherAdView(FlipboardManager.instance.appContext).apply {
                this.adUnitId = adUnitId
                bannerSizes?.let {
                    val adSizes = mutableListOf<com.google.android.gms.ads.AdSize>()
                    it.forEach { size ->
                        adSizes += com.google.android.gms.ads.AdSize(size.width, size.height)
                    }
                    // Each DfpAdSize is converted width-first into the library's AdSize, so the
                    // view offers every size built by buildBannerSizes.
                    setAdSizes(*adSizes.toTypedArray())
                }
            }

            adView.adListener = object : AdListener() {

                override fun onAdClicked() {
                    super.onAdClicked()
                    val item = adHolder.ad.item

                    if (item != null) {
                        AdManager2.trackAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, isBriefing)
                    }
                }

                override fun onAdLoaded() {
                    if (AdManager2.log.isEnabled) {
                        AdManager2.log.d("DFP banner ad loaded, ad size: ${adView.adSize}")
                    }

                    // The size that was actually served is stored height-first, matching how
                    // DfpAdSize is constructed elsewhere in this object.
                    adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(adView.adSize.height, adView.adSize.width))
                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.type = "mraid-adx"

                    // The loaded PublisherAdView is handed to a DfpBannerView, and that view is
                    // what the holder carries for display.
                    adHolder.view = DfpBannerView(FlipboardManager.instance.appContext).apply {
                        this.setFromBriefing(isBriefing)
                        setPublisherAdView(adView)
                        setupTapButton(null, adHolder.ad.item)
                    }
                    normalizeAdItem(adHolder)

                    mraidAdObservable.onNext(adHolder)
                    mraidAdObservable.onComplete()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    if (AdManager2.log.isEnabled) {
                        AdManager2.log.d("DFP banner ad failed to load ($errorCode)")
                    }
                    // An error is pushed only when an observer is attached at that moment;
                    // otherwise the stream ends through the timeout instead.
                    if (mraidAdObservable.hasObservers()) {
                        mraidAdObservable.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                    }
                }
            }

            adView.loadAd(buildPublisherAdRequest(extraTargetingParams))
        } else {
            val t = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            ErrorReporter.report(t)
            if (mraidAdObservable.hasObservers()) {
                mraidAdObservable.onError(t)
            }
        }
        // Both DFP paths share this configured timeout; a TimeoutException is reported together
        // with the number of seconds before it reaches the subscriber.
        val dfpMraidAdTimeoutSeconds = ServiceConfig.current.dfpMraidAdsTimeoutSeconds.toLong()
        return mraidAdObservable.timeout(dfpMraidAdTimeoutSeconds, TimeUnit.SECONDS).doOnError {
            if (it is TimeoutException) {
                ErrorReporter.report(it, "DFP request timed out after $dfpMraidAdTimeoutSeconds seconds")
            }
        }
    }

    /**
     * Points the ad's item back at its holder, or does nothing when the item is null. For a group,
     * each child also gets the holder. Other items are replaced by a wrapping "native-ad" item
     * unless they are video, mraid or mraid-adx items.
     */
    private fun normalizeAdItem(wrapper: AdHolder) {
        wrapper.ad.item?.let { item ->
            item.adHolder = wrapper
            if (item.isGroup) {
                item.items?.forEach { groupedItem ->
                    groupedItem.adHolder = wrapper
                }
            } else if (!item.isVideoAd && !item.isMraidAd && !item.isMraidAdx) {
                // other items are shown through a wrapping native ad item
                wrapper.ad.item = wrapDfpRedirectItem(item, wrapper)
            }
        }
    }

    /**
     * Requests one DFP ad through an AdLoader that can answer with any registered format. The
     * formats are unified native, custom templates, promoted collection, FSA, header bidding and
     * banners. Whichever listener fires first fills the shared subject; a failure falls back to
     * dfpRedirectAd when one is given.
     */
    @JvmStatic
    fun requestDfpNativeAd(adHolder: AdHolder, isBriefing: Boolean, imgUrlWidth: Int, imgUrlHeight: Int, bannerSizes: List<DfpAdSize>? = null, extraTargetingParams: Map<String, Any>? = null, hasDfpRedirectAd: Boolean = false, dfpRedirectAd: Ad? = null, isDfpRedirectAuthAd: Boolean = true): Observable<AdHolder> {

        val minSupportedMraidVersion = (if (isBriefing) ServiceConfig.current.dfpMinAppVersionNativeBriefing else ServiceConfig.current.dfpMinAppVersionNative)
        // When the native format is not supported for this app version, the request goes to the
        // banner-only path with the same sizes and targeting.
        val useDfpMraid = !isAppVersionSupported(minSupportedMraidVersion, isBriefing)

        if (useDfpMraid) {
            return handleDfpMraidAd(adHolder, isBriefing, bannerSizes, extraTargetingParams)
        }

        if (AdManager2.log.isEnabled) {
            AdManager2.log.d("[ Loading DFP ad using native + banner unified request ... ]")
        }

        // All listeners share this subject. The first onNext plus onComplete settles the result,
        // and RxJava subjects ignore signals after a terminal event, so later callbacks have no
        // effect.
        val dfpNativeAdObservable = ReplaySubject.create<AdHolder>().toSerialized()

        // an override may list several unit ids, picked by ad position
        if (isDfpRedirectAuthAd) {
            // The override applies only when isDfpRedirectAuthAd is true; getSingleAdObservable
            // passes skipsPrecache here, so companion requests from requestDfpRedirect keep their
            // own unit id.
            val adUnitIdOverride: String? = FlipboardManager.instance.sharedPreferences.getString("dfp_ad_unit_id_override", null)
            if (adUnitIdOverride != null) {
                val unitIds = adUnitIdOverride.split(",")
                // The override is picked by position modulo the number of ids. With "a,b,c" and
                // position 4, 4 mod 3 = 1 selects "b", so consecutive slots rotate through the list;
                // the default position -1 gives 2, the last id.
                adHolder.ad.item.dfp_unit_id = unitIds[adHolder.ad.position.mod(unitIds.size)]
            }
        }

        if (AdManager2.log.isEnabled) {
            AdManager2.log.d("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${bannerSizes?.joinToString { "${it.width}x${it.height}" }}")
        }

        // The unit id, possibly replaced by the override above, fixes the ad unit for every format
        // of this loader.
        val builder = AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.item.dfp_unit_id)

        // The only native option set is that video starts muted.
        builder.withNativeAdOptions(buildNativeAdOptions())

        // The unified native listener is registered on every request that reaches this point; the
        // other formats are registered only under the conditions below.
        builder.attachUnifiedNativeListener(adHolder, dfpNativeAdObservable)

        val minSupportedNativeCustomTemplate = if (isBriefing) ServiceConfig.current.dfpMinAppVersionNativeCustomTemplateBriefing else ServiceConfig.current.dfpMinAppVersionNativeCustomTemplate
        val useCustomTemplate = isAppVersionSupported(minSupportedNativeCustomTemplate, isBriefing)
        if (useCustomTemplate) {
            builder.attachCustomTemplateListener(adHolder, dfpNativeAdObservable)
        }

        val minSupportedPromotedCollectionCustomTemplate = ServiceConfig.current.dfpMinAppVersionPromotedCollectionCustomTemplate
        // hasDfpRedirectAd receives the session's promotedCollection flag from
        // getSingleAdObservable, so promoted collections need both that flag and a supported
        // version.
        if (hasDfpRedirectAd && isAppVersionSupported(minSupportedPromotedCollectionCustomTemplate, isBriefing)) {
            builder.attachPromotedCollectionListener(adHolder, dfpNativeAdObservable, imgUrlWidth, imgUrlHeight)
        }

        val minSupportedFsaTemplate = ServiceConfig.current.dfpMinAppVersionFSACustomTemplate
        // The 1x1 banner size added by buildBannerSizes for muted sessions is what enables the FSA
        // custom template.
        val fsaTemplate = bannerSizes?.any { it.width == 1 && it.height == 1 } ?: false
        if (fsaTemplate && isAppVersionSupported(minSupportedFsaTemplate, isBriefing)) {
            builder.attachFsaCustomTemplateListener(adHolder, dfpNativeAdObservable)
        }

        // dfpRedirectAd is non-null only when the Flint bid was added to the targeting, so the
        // header bidding template and the failure fallback both depend on that bid.
        if (dfpRedirectAd != null) {
            builder.attachFsaTemplateListener(dfpNativeAdObservable, dfpRedirectAd)
        }

        // Banner sizes are null for native adx requests, so those get no banner format.
        if (bannerSizes != null) {
            builder.attachPublisherAdViewOptions(bannerSizes, adHolder, dfpNativeAdObservable, isBriefing)
        }

        builder.withAdListener(object : AdListener() {
            override fun onAdClosed() {
            }

            // Clicks on formats loaded by this AdLoader are tracked with the ad's own click value
            // and tracking urls.
            override fun onAdClicked() {
                val ad = adHolder.ad
                AdManager2.trackAdClick(ad.click_value, ad.click_tracking_urls, ad, isBriefing)
            }

            override fun onAdLoaded() {
            }

            // With a Flint ad available, a failed DFP request serves it as a normalized holder
            // instead of an error. A no-fill also records impressionReason "GAM_nofill_<flcpm>";
            // for example, a flcpm of 2.5 gives "GAM_nofill_2.5".
            override fun onAdFailedToLoad(errorCode: Int) {
                if (AdManager2.log.isEnabled) {
                    AdManager2.log.d("DFP ad request failed to load, error code ($errorCode)")
                }
                if (dfpNativeAdObservable.hasObservers()) {
                    if (dfpRedirectAd != null) {
                        if (AdManager2.log.isEnabled) {
                            AdManager2.log.d("We serve Flint ad instead")
                        }
                        val dfpRedirectAdHolder: AdHolder = AdHolder(dfpRedirectAd).apply {
                            normalizeAdItem(this)
                        }
                        if (errorCode == PublisherAdRequest.ERROR_CODE_NO_FILL) {
                            dfpRedirectAd.impressionReason = "GAM_nofill_${dfpRedirectAd.flcpm}"
                        }
                        dfpNativeAdObservable.onNext(dfpRedirectAdHolder)
                        dfpNativeAdObservable.onComplete()

                    } else {
                        dfpNativeAdObservable.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
                    }
                }
            }
        })
        builder.build()
        // Sends the request with the shared targeting from buildPublisherAdRequest; each listener
        // registered above handles only its own format.
        builder.build().loadAd(buildPublisherAdRequest(extraTargetingParams))

        val dfpMraidAdTimeoutSeconds = ServiceConfig.current.dfpMraidAdsTimeoutSeconds.toLong()
        return dfpNativeAdObservable.timeout(dfpMraidAdTimeoutSeconds, TimeUnit.SECONDS).doOnError {
            if (it is TimeoutException) {
                ErrorReporter.report(it, "DFP request timed out after $dfpMraidAdTimeoutSeconds seconds")
            }
        }
    }

    /**
     * Turns a custom template response into a two-layer native item via buildCustomTemplateItem,
     * replaces the ad's item with it and settles the subject. Taps on assets are only logged.
     */
    private fun AdLoader.Builder.attachCustomTemplateListener(
            wrapper: AdHolder,
            dfpNativeAdObservable: Subject<AdHolder>): AdLoader.Builder {
        forCustomTemplateAd("11778778", NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("DFP unified request custom template ad loaded")
            }
            val ad = wrapper.ad
            ad.item = buildCustomTemplateItem(it, wrapper)
            dfpNativeAdObservable.onNext(wrapper)
            dfpNativeAdObservable.onComplete()
        }, NativeCustomTemplateAd.OnCustomClickListener { _, assetName ->
            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("DFP tap on custom template, label: $assetName")
            }
        })
        return this
    }

    /**
     * Video in native ads starts muted; no other native option is set.
     */
    private fun buildNativeAdOptions(): NativeAdOptions {
        val nativeAdOptionsBuilder = NativeAdOptions.Builder()
        val videoOptionsBuilder = VideoOptions.Builder()
        videoOptionsBuilder.setStartMuted(true)
        nativeAdOptionsBuilder.setVideoOptions(videoOptionsBuilder.build())
        return nativeAdOptionsBuilder.build()
    }

    /**
     * Registers the banner format with the given sizes. On load, the ad is rewritten the same way
     * as in handleDfpMraidAd: standard/mraid-adx type, the served size stored height-first, and a
     * DfpBannerView on the holder.
     */
    private fun AdLoader.Builder.attachPublisherAdViewOptions(
            bannerSizes: List<DfpAdSize>,
            wrapper: AdHolder,
            dfpNativeAdObservable: Subject<AdHolder>, isBriefing: Boolean): AdLoader.Builder {
        val adSizeLoadedObserver = OnPublisherAdViewLoadedListener { publisherAdView ->
            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("DFP unified request banner ad loaded")
            }
            wrapper.ad.ad_type = "standard"
            wrapper.ad.item.type = "mraid-adx"

            wrapper.ad.item.dfp_ad_sizes = listOf(DfpAdSize(publisherAdView.adSize.height, publisherAdView.adSize.width))

            wrapper.view = DfpBannerView(FlipboardManager.instance.appContext).apply {
                this.setFromBriefing(isBriefing)
                setPublisherAdView(publisherAdView)
                setupTapButton(null, wrapper.ad.item)
            }
            normalizeAdItem(wrapper)
            dfpNativeAdObservable.onNext(wrapper)
            dfpNativeAdObservable.onComplete()
        }
        val androidAdSizes = mutableListOf<com.google.android.gms.ads.AdSize>()
        bannerSizes.forEach {
            androidAdSizes += com.google.android.gms.ads.AdSize(it.width, it.height)
        }
        // The sizes are converted width-first into the library's AdSize for the banner format.
        forPublisherAdView(adSizeLoadedObserver, *androidAdSizes.toTypedArray())

        val publisherAdViewBuilder = PublisherAdViewOptions.Builder()

        // The publisher ad view options are built from an empty builder, so only library defaults
        // apply.
        withPublisherAdViewOptions(publisherAdViewBuilder.build())

        return this
    }

    /**
     * Handles the header bidding template by loading it into the Flint redirect ad, not the
     * requesting ad. A new AdHolder is built around the redirect ad and emitted, so the caller
     * receives a different holder from the one it passed in. No click listener is registered.
     */
    private fun AdLoader.Builder.attachFsaTemplateListener(
        dfpNativeAdObservable: Subject<AdHolder>,
        redirectDfpAd: Ad
    ): AdLoader.Builder {
        forCustomTemplateAd("11863818", NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("DFP unified request header bidding ad loaded ${it.getText("Hide")}")
            }
            redirectDfpAd.item.dfpNativeCustomTemplateAd = it

            val adHolder = AdHolder(redirectDfpAd)
            normalizeAdItem(adHolder)

            dfpNativeAdObservable.onNext(adHolder)
            dfpNativeAdObservable.onComplete()
        }, null)
        return this
    }

    /**
     * Handles a promoted collection template. The template names a collection, which AdApi
     * fetches, and the first group item with children becomes the ad's item. When the template
     * also names an FSA unit, the result is emitted only after the companion ad from
     * requestDfpRedirect loads, and a companion failure fails the whole request.
     */
    private fun AdLoader.Builder.attachPromotedCollectionListener(
            wrapper: AdHolder,
            dfpNativeAdObservable: Subject<AdHolder>,
            imgUrlWidth: Int,
            imgUrlHeight: Int): AdLoader.Builder {

        forCustomTemplateAd("11863184", NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener { nca ->
            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("DFP promoted collection ad loaded")
            }
            // Each text asset goes through sanitizeText, so "_" or blank values count as absent;
            // only collection is required, while the others may be null in the AdApi call.
            val unitId = nca.getText("FSAUnitID")?.toString()?.sanitizeText()
            val collection = nca.getText("collection")?.toString()?.sanitizeText()
            val lineItemId = nca.getText("LineItemID")?.toString()?.sanitizeText()
            val filter = nca.getText("Filter")?.toString()?.sanitizeText()
            val lang = nca.getText("Lang")?.toString()?.sanitizeText()

            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("Promoted Collection data: $collection [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
            }

            // The collection fetch runs on IO, so its result and errors reach the subject from
            // that stream rather than from the loader callback.
            if (collection != null) {
                AdApi.adPromotedCollection(collection, lineItemId, filter, lang)
                    .subscribeOnIo()
                    .doOnNext { result ->
                        val item = result.stream?.firstOrNull { currentItem ->
                            currentItem.isGroup && currentItem.items.isNotNullOrEmpty()
                        }
                        // Only a group item that has children is used; a stream without one errors
                        // the subject with "no collection is returned".
                        if (item != null) {
                            val wrapperAd = wrapper.ad
                            applyCustomTemplate(item, nca)
                            wrapperAd.item = item
                            normalizeAdItem(wrapper)

                            if (unitId != null) {
                                // the companion FSA ad has to load before the collection is served
                                requestDfpRedirect(null, unitId, imgUrlWidth, imgUrlHeight)
                                    .applySchedulers()
                                    .doOnNext { ad ->
                                        wrapper.ad.dfp_companion_ad = ad

                                        // The companion holder is stored on the ad before the
                                        // collection holder is emitted, so subscribers see both
                                        // together.
                                        dfpNativeAdObservable.onNext(wrapper)
                                        dfpNativeAdObservable.onComplete()
                                    }
                                    .doOnError {
                                        if (AdManager2.log.isEnabled) {
                                            AdManager2.log.d("promoted collection FSA failed to load, dropping promoted collection")
                                        }
                                        dfpNativeAdObservable.onError(it)
                                    }
                                    .subscribe(ApiSubscriber())
                            } else {
                                dfpNativeAdObservable.onNext(wrapper)
                                dfpNativeAdObservable.onComplete()
                            }
                        } else {
                            // Errors from either fetch end the subject, so the request fails and,
                            // in fetchAdsInOrder, the chain moves to the next ad.
                            dfpNativeAdObservable.onError(IllegalStateException("no collection is returned"))
                        }
                    }
                    .doOnError {
                        dfpNativeAdObservable.onError(it)
                    }
                    .subscribe(ApiSubscriber())
            } else {
                // A template without a usable collection text fails the request at once, with no
                // network call.
                dfpNativeAdObservable.onError(IllegalStateException("Invalid Promoted collection"))
            }
        }, NativeCustomTemplateAd.OnCustomClickListener { _, assetName ->
            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("DFP tap on custom template, label: $assetName")
            }
        })
        return this
    }

    /**
     * Handles the FSA custom template by turning the requesting ad into a 1x1 "mraid" ad whose
     * script is the template's CeltraTag text, then settles the subject. Taps on assets are only
     * logged.
     */
    private fun AdLoader.Builder.attachFsaCustomTemplateListener(
            wrapper: AdHolder,
            dfpNativeAdObservable: Subject<AdHolder>): AdLoader.Builder {
        forCustomTemplateAd("11865507", NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("DFP unified request FSA custom template ad loaded")
            }
            val ad = wrapper.ad
            ad.ad_type = "standard"
            ad.item.dfpNativeCustomTemplateAd = it
            ad.item.script = it.getText("CeltraTag").toString()
            ad.item.type = "mraid"
            // The 1x1 size matches the banner size that enabled this template in
            // requestDfpNativeAd.
            ad.item.size = AdSize(1, 1)
            normalizeAdItem(wrapper)
            dfpNativeAdObservable.onNext(wrapper)
            dfpNativeAdObservable.onComplete()
        }, NativeCustomTemplateAd.OnCustomClickListener { _, assetName ->
            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("DFP tap on custom template, label: $assetName")
            }
        })
        return this
    }

    /**
     * Handles a unified native response by building the two-layer item with
     * buildUnifiedNativeItem, replacing the ad's item and settling the subject. The log says
     * whether the creative has video and which mediation adapter served it.
     */
    private fun AdLoader.Builder.attachUnifiedNativeListener(
        wrapper: AdHolder, dfpNativeAdObservable: Subject<AdHolder>): AdLoader.Builder {
        forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { unifiedNativeAd ->
            if (AdManager2.log.isEnabled) {
                AdManager2.log.d("DFP unified request ${if (unifiedNativeAd.videoController.hasVideoContent()) "native video ad" else "native ad"} loaded from adapter: ${unifiedNativeAd.mediationAdapterClassName}")
            }
            val ad = wrapper.ad
            ad.item = buildUnifiedNativeItem(unifiedNativeAd, wrapper)
            dfpNativeAdObservable.onNext(wrapper)
            dfpNativeAdObservable.onComplete()
        })
        return this
    }
}
