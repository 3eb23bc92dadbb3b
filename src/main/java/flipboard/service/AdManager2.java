/*
 * Paces, fetches and places ads inside a paged section or an article's feed item, and reports ad
 * impressions, skips, clicks and metrics. A caller builds an instance with createForSection or
 * createForFeedItem and must call reset before any other instance method, since reset creates the
 * page map and reads whether ads are enabled. Each onPageLanded call counts the pages seen since
 * the last ad, reports ads passed over, and may start one asynchronous RxJava request. Fetched ads
 * reach the adListener callback, and non-native ones wait in pendingAd until getNextAd finds their
 * pacing met and picks a page. The state shared between these paths (pendingAd, unseenAd, lastAd,
 * requestDisposable) is mostly read and written while holding the instance lock.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import app.adsession.AdSessionOptions;
import app.button.ButtonLinks;
import flipboard.app.R;
import flipboard.toolbox.Joiner;
import flipboard.toolbox.ViewTextUtils;
import flipboard.toolbox.AndroidUtil;
import app.rx.ApiSubscriber;
import app.rx.EventHolder;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.ViewWrapper;
import flipboard.gui.dialog.ConfirmDialog;
import flipboard.gui.dialog.DialogDismissListener;
import flipboard.gui.section.SectionNavigator;
import flipboard.gui.section.SectionPager;
import flipboard.model.Ad;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.util.ErrorReporter;
import flipboard.util.ImageLoader;
import flipboard.util.IntentUtil;
import flipboard.util.Logger;
import flipboard.util.NativeAdHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class AdManager2 {
    public static final Logger log = Logger.create("admanager");

    /**
     * Receives every ad passed to trackAdClick, and every ad passed to sendAdMetric with didOpen
     * set and a non-empty key, so that subscribers can react to ad clicks.
     */
    public final static EventHolder<Ad> clickedAds = new EventHolder<>();

    /**
     * Shared by all instances: read from the AccessibilityManager by the first reset and never
     * read again; null means it has not been read yet. When it is true, every later reset turns
     * ads off.
     */
    private static Boolean touchExplorationEnabled;

    /**
     * Each key is sent as the impression action string in AdApi calls, and logAdAnalytics maps
     * each constant to its own analytics event name.
     */
    public enum AdEvent {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        private AdEvent(String key) {
            this.key = key;
        }

        public final String key;
    }

    /**
     * Returned by getPacingForPage when there is no section or the config holds no pacing list for
     * the placement type.
     */
    private static int defaultAdPacing = 7;

    /**
     * Supplies the ad area's size in pixels. getAdSize subtracts the action bar and converts to
     * dp, while the onNext handler in requestFlintAd uses the raw size and falls back to the
     * screen size when either side is zero.
     */
    public interface SizeProvider {
        Point getSize();
    }

    /**
     * Maps the page index of each placed ad to its {@link AdHolder}.
     * <p>
     * An ad without an asset is stored under the key page * 2 - 1, any other ad under page * 2.
     */
    static class AdPageMap {

        /**
         * Doubling the page gives each page two slots, so an asset-less holder sorts just before
         * the asset holder of the same page. For example, page 3 uses key 5 without an asset and
         * key 6 with one.
         */
        private TreeMap<Integer, AdHolder> pages = new TreeMap<>();

        /**
         * A second holder for the same page, with or without an asset in the same way as the
         * first, replaces the first one.
         */
        public void addAdPage(int page, AdManager2.AdHolder adHolder) {
            if (adHolder.asset == null) {
                pages.put(page * 2 - 1, adHolder);
            } else {
                pages.put(page * 2, adHolder);
            }
        }

        /**
         * Both bounds are exclusive on the doubled keys, and the order of from and to only changes
         * the log line. For example, from 2 to 5 selects keys 5 through 9: both slots of pages 3
         * and 4 and the asset-less slot of page 5, but neither slot of page 2 and not page 5's
         * asset holder. The result is a view backed by the TreeMap.
         */
        public Collection<AdManager2.AdHolder> getAdPages(int from, int to) {
            Boolean isCurrent = false;
            NavigableMap<Integer, AdManager2.AdHolder> retval;
            if (to > from) {
                retval = pages.subMap(from * 2, false, to * 2, false);
                log.debug("forward adPages %s => %s(current, %s): %s", from, to, isCurrent, retval.keySet());
            } else {
                retval = pages.subMap(to * 2, false, from * 2, false);
                log.debug("backward adPages %s(current,%s) <= %s: %s", to, isCurrent, from, retval.keySet());
            }
            return retval.values();
        }
    }

    /**
     * Pairs an ad with the asset chosen for it and the views that render it. A non-null
     * brandSafetyKeys makes getNextAd pause the manager instead of recording where the ad was
     * placed.
     */
    public static class AdHolder {
        public final Ad ad;
        public View view;
        public BrandSafetyKeys brandSafetyKeys;
        public Ad.Asset asset;
        public ViewWrapper<? extends View> viewWrapper;
        /** The view (or its wrapper) that shows the ad over the list, such as a floating video. */
        public Object viewHolder;

        public AdHolder(Ad ad) {
            this.ad = ad;
        }

        public AdHolder(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        /** The view that shows the ad outside the list, or null. */
        public View getAdView() {
            if (viewHolder instanceof View) {
                return (View) viewHolder;
            }
            return viewHolder instanceof ViewWrapper ? ((ViewWrapper<?>) viewHolder).getView() : null;
        }

        /** The web view of a web (MRAID) ad, or null. */
        public android.webkit.WebView getWebView() {
            return view instanceof android.webkit.WebView ? (android.webkit.WebView) view : null;
        }

        /**
         * Changing the asset between null and non-null also changes which slot addAdPage would use
         * for this holder.
         */
        public void updateAsset(int width, int height) {
            asset = ad.getBestAssetToDisplay(width, height, true);
        }

    }

    private final String sectionId;
    private final FeedItem feedItem;
    private final SizeProvider sizeProvider;
    /**
     * Set by the factory: createForSection passes four true flags, createForFeedItem passes only
     * the third as true.
     */
    private final AdSessionOptions adRequestParams;
    /**
     * Called with each holder that is served. On the AdApi.adQuery path it runs on whatever thread
     * delivers the result, since that chain has no observeOn; on the direct path it runs on the
     * main thread.
     */
    private kotlin.jvm.functions.Function1<AdHolder, Object> adListener;

    /**
     * Placed ads by page index.
     */
    private AdPageMap adPages;

    /**
     * The highest non-ad page landed on since reset or since counting last restarted; -1 after
     * reset. getNextAd places the next ad one page after the larger of this and the caller's
     * index.
     */
    private volatile int lastPageIndexShown;
    /**
     * The page passed to the previous onPageLanded, or -1 after reset. It is the start of the
     * range checked for skipped ads.
     */
    private volatile int lastQueryPage;
    /**
     * Non-ad pages landed on, moving forward, since the last ad. An ad can be placed once this
     * reaches the ad's min_pages_before_shown.
     */
    private volatile int pagesShown = 0;
    /**
     * Only updated and logged in this class.
     */
    private volatile int itemsShown = 0;
    /**
     * The position in the pacing list for the next ad. NativeAdHelper receives this value plus
     * one.
     */
    private int totalAdsServed;
    /**
     * Set to true by getNextAd when it hands out an ad that has brand safety keys. While it is
     * true, getNextAd returns null until setPaused(false) is called.
     */
    private boolean paused = false;

    /**
     * Assigned just after subscribing and cleared by doFinally. Both request methods refuse to
     * start while it is set, and discardUnplacedAd disposes it to cancel a fetch.
     */
    private volatile io.reactivex.disposables.Disposable requestDisposable;
    private boolean useFlintRequests = true;

    /**
     * The most recently served or placed ad. onPageLanded restarts page counting once the user
     * reaches or passes its page.
     */
    volatile Ad lastAd;

    /**
     * At most one fetched ad waiting to be placed. While it is set, requestFlintAd reports any
     * newly fetched ad as unplaced instead of keeping it.
     */
    volatile AdHolder pendingAd;

    /**
     * A native ad handed to the listener that the user has not landed on yet. It blocks further
     * requests until onPageLanded lands on it.
     */
    public Ad unseenAd;

    /**
     * Recomputed by each reset from the enable_ads preference and the touch exploration flag. When
     * false, the page, placement and discard methods return early.
     */
    private boolean adsEnabled;

    /**
     * adPages stays null until reset is called.
     */
    private AdManager2(String sectionId, FeedItem item, AdSessionOptions adOptions, SizeProvider sizeProvider, kotlin.jvm.functions.Function1<AdHolder, Object> adPlacer) {
        this.sectionId = sectionId;
        this.feedItem = item;
        this.adRequestParams = adOptions;
        this.sizeProvider = sizeProvider;
        this.adListener = adPlacer;
    }

    /**
     * Fetches through NativeAdHelper with no AdApi.adQuery call. It builds a one-element list
     * holding a placeholder native ad of the redirect sub type. Each result gets its loading time
     * and pacing. A no-ad result becomes pendingAd, and any other result becomes lastAd and
     * unseenAd; both kinds are counted and passed to the listener.
     */
    private synchronized void requestDfpAd() {
        // Refuses while a fetch is running or a native ad is unseen. It reports an error instead
        // of throwing.
        if (requestDisposable != null || unseenAd != null) {
            RuntimeException exception =new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            exception.printStackTrace();
            ErrorReporter.report(exception, null);
            return;
        }
        log.info("Requesting Ad from DFP");
        final long startTime = System.currentTimeMillis();
        final Section section = FlipboardManager.getInstance().getUser().getSectionById(sectionId);
        Pair<Integer, Integer> size = getAdSize();
        final int width = size.first, height = size.second;
        List<Ad> ads = new ArrayList<>();
        Ad ad = new Ad();
        ad.ad_type = "native";
        ad.sub_type = "dfp_redirect";
        FeedItem item = new FeedItem();
        item.setType("dfp-redirect");
        ad.item = item;
        ads.add(ad);

        io.reactivex.Observable<AdHolder> observable = NativeAdHelper.fetchAdsInOrder(ads, width, height,
                false, useFlintRequests, false, adRequestParams, section, feedItem, totalAdsServed + 1)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext(new io.reactivex.functions.Consumer<AdManager2.AdHolder>() {
                    @Override
                    public void accept(AdManager2.AdHolder adHolder) {
                        adHolder.ad.setLoadingTime(System.currentTimeMillis() - startTime);
                        // Uses the count from before the increment below, so the first ad served
                        // after reset takes entry 0 of the pacing list.
                        int pacing = getPacingForPage(section, totalAdsServed, feedItem != null);
                        adHolder.ad.min_items_before_shown = pacing;
                        adHolder.ad.min_pages_before_shown = pacing;

                        log.info("Got an Ad from DFP request: ad type=" + adHolder.ad.ad_type
                                + " ad pacing in " + getAdPlacementType(sectionId, feedItem != null) + ", "
                                + "total ads served=" + totalAdsServed + ", min_pages_before_shown=" + pacing);

                        if (adHolder.ad.isNoAd()) {
                            pendingAd = adHolder;
                        } else {
                            lastAd = adHolder.ad;
                            unseenAd = adHolder.ad;
                        }
                        totalAdsServed++;
                        adListener.invoke(adHolder);
                    }
                })
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        requestDisposable = null;
                    }
                });

        ApiSubscriber<AdHolder> subscriber = new ApiSubscriber<>();
        observable.subscribe(subscriber);
        // Storing the subscriber is what lets discardUnplacedAd cancel this fetch through dispose.
        requestDisposable = subscriber;
    }

    /**
     * Reads a preference that defaults to false.
     */
    public static boolean isAdFrequencyCapDisabled() {
        return FlipboardManager.getInstance().getSharedPreferences().getBoolean("disable_ad_frequency_cap", false);
    }

    /**
     * Converts the provider's pixel size to dp after removing the action bar height. For example,
     * 1080 by 1920 pixels with a 168-pixel bar converts 1080 and 1752 pixels to dp.
     */
    private Pair<Integer, Integer> getAdSize() {
        Point point = sizeProvider.getSize();
        Context context = FlipboardManager.getInstance().getAppContext();
        int actionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.action_bar_height);

        int width = ViewTextUtils.toDp(point.x, context);
        int height = ViewTextUtils.toDp(point.y - actionBarHeight, context);
        return new Pair(width, height);
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    public int getPagesShown() {
        return pagesShown;
    }

    /**
     * Returns true when a pending ad has expired as well as when its page count is met, so that
     * getNextAd gets the chance to discard an expired ad and request a new one.
     */
    public boolean isNextAdReady() {
        if (!adsEnabled) {
            return false;
        }
        AdHolder adToPlace = pendingAd;
        if (adToPlace != null) {
            long now = System.currentTimeMillis();
            if (adToPlace.ad.isExpired(now) ||
                pagesShown >= adToPlace.ad.min_pages_before_shown) {
                return true;
            }
        }
        return false;
    }

    /**
     * A section manager has no feed item, so its pacing uses the feed or home-feed placement and
     * never the article placement.
     */
    public static AdManager2 createForSection(String sectionId, SizeProvider sizeProvider, kotlin.jvm.functions.Function1<AdHolder, Object> adPlacer) {
        AdSessionOptions adOptions = new AdSessionOptions(true, true, true, true);
        return new AdManager2(sectionId, null, adOptions, sizeProvider, adPlacer);
    }

    /**
     * The result is both the key into the config's pacing map and a log label. One fixed section
     * id maps to homefeed; any other id maps to article or feed depending on the flag.
     */
    private static String getAdPlacementType(String sectionId, boolean forArticle) {
        return "auth/flipboard/coverstories".equals(sectionId) ? "homefeed" : (forArticle ? "article" : "feed");
    }

    /**
     * Clears the pending ad and records the holder at the page its ad already carries. This is the
     * same bookkeeping getNextAd skips for brand-safety ads. Requires reset to have run.
     */
    public void setLoadedAd(AdHolder ad) {
        pendingAd = null;
        lastAd = ad.ad;
        adPages.addAdPage(lastAd.getPage(), ad);
    }

    /**
     * Passes only the third session option as true and keeps the feed item, so pacing uses the
     * article placement and requests carry the item's partner and author.
     */
    public static AdManager2 createForFeedItem(String sectionId, FeedItem item, SizeProvider sizeProvider, kotlin.jvm.functions.Function1<AdHolder, Object> adPlacer) {
        AdSessionOptions adOptions = new AdSessionOptions(false, false, true, false);
        return new AdManager2(sectionId, item, adOptions, sizeProvider, adPlacer);
    }

    /**
     * discardAd runs first, while adsEnabled still holds its previous value, so a pending ad is
     * reported unplaced or a running fetch is disposed before the state is cleared.
     */
    public void reset(int pageIndex, int pagesShown, int initialItemsShown, List<String> queryParams) {
        discardAd();

        log.debug("Reinit ad manager", new Object[0]);

        pendingAd = null;
        unseenAd = null;
        lastPageIndexShown = -1;
        this.pagesShown = pagesShown;
        this.itemsShown = initialItemsShown;
        lastAd = null;
        requestDisposable = null;
        lastQueryPage = -1;
        totalAdsServed = 0;
        adPages = new AdPageMap();

        // Ads stay off when the preference disables them or touch exploration is on.
        adsEnabled = FlipboardManager.getInstance().getSharedPreferences().getBoolean("enable_ads", true);
        if (touchExplorationEnabled == null) {
            AccessibilityManager am = (AccessibilityManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = am.isTouchExplorationEnabled();
        }
        adsEnabled &= !touchExplorationEnabled;

        // When the config turns off the render rate for flips before the first ad, the first ad is
        // fetched right away with the force flag set, instead of waiting for a page landing.
        if (adsEnabled && ServiceConfig.getCurrent().getDisableRenderRateFlipBeforeFirstAd()) {
            requestAd(true, pageIndex, null, pagesShown, null, queryParams);
        }
    }

    /**
     * Called on each page change. It reports ads the user passed over, updates the page counters
     * under the lock, and then either starts a new request, which may carry the landed ad's
     * impression, or reports that impression on its own.
     */
    public void onPageLanded(int landingPage, Ad landedAd, int itemsPerPage, List<String> adQueryParams, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> statusHandler) {
        if (!adsEnabled) {
            return;
        }

        /*
         * Mark ad as not viewed if the page is already behind it. Either because user skipped it or the landing page skipped it.
         */
        for (AdHolder attemptedAd : adPages.getAdPages(lastQueryPage, landingPage)) {
            if (statusHandler != null) {
                statusHandler.invoke(attemptedAd.ad);
            }
            trackAdEvent(attemptedAd.ad.getImpressionValue(), AdEvent.SKIPPED, attemptedAd.ad.impression_tracking_urls, false, attemptedAd.ad);
        }

        if (statusHandler != null && landedAd != null) {
            statusHandler.invoke(landedAd);
        }

        int landingPageAdjusted = -1;

        boolean nextAdNow;
        synchronized (this) {
            lastQueryPage = landingPage;
            if (landedAd != null) {
                // user is viewing an ad
                if (landedAd == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", landedAd);
                }
                // The next ad is requested right after landing on an ad only when nothing is
                // pending, fetching or unseen and some ad has been served. The counters then
                // restart from the ad's page.
                nextAdNow = pendingAd == null && requestDisposable == null && lastAd != null && unseenAd == null;
                if (nextAdNow) {
                    log.info("last ad with query %s, lastAdPageIndex=%s", landingPage, lastAd.getPage());
                    pagesShown = 0;
                    itemsShown = 0;
                    lastPageIndexShown = landingPage;
                }
            } else {
                // user is not viewing an ad
                if (lastPageIndexShown < 0 || landingPage > lastPageIndexShown) {
                    pagesShown++;
                    itemsShown += itemsPerPage;
                    lastPageIndexShown = landingPage;
                }

                nextAdNow = false;
                if (pendingAd == null && requestDisposable == null && unseenAd == null) {
                    // No ad has been served yet and the config does not fetch one from reset, so
                    // the first request goes out on this landing.
                    if (lastAd == null &&
                            !ServiceConfig.getCurrent().getDisableRenderRateFlipBeforeFirstAd()) {
                        // no ad yet: request the first one now
                        nextAdNow = true;
                    } else {
                        // Once the user reaches or passes the last ad's page, counting restarts at
                        // 1 and landingPageAdjusted becomes 0. The request then sends page index
                        // 0, which requestFlintAd turns into null.
                        if (lastAd != null && landingPage >= lastAd.getPage()) {
                            log.debug("resetting page counting because we skipped past last ad %s", landingPage);
                            pagesShown = 1;
                            itemsShown = itemsPerPage;
                            lastPageIndexShown = landingPage;
                            landingPageAdjusted = 0;
                            nextAdNow = true;
                        }
                    }
                }
            }
        }


        log.info("landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s itemsShownSinceLastAd=%s unseenNativeAd=%s nextAdToPlace=%s",
                landingPage, landedAd != null, pagesShown, lastPageIndexShown, itemsShown, unseenAd != null ? "true" : "false",
                pendingAd != null ? pendingAd.ad : null);

        AdEvent event = AdEvent.IMPRESSION;
        // VAST, MRAID and DFP custom template ads log their impressions elsewhere
        boolean queryForNextAd = landedAd == null || landedAd.item == null || !(landedAd.item.getVAST() != null || landedAd.item.isMraidAd() || landedAd.item.isMraidAdx() || landedAd.item.getDfpNativeCustomTemplateAd() != null);
        if (nextAdNow) {
            // For example, after a landing on an ad the counters are 0, so page index 0 is sent.
            // After the skip-past case above, 0 is also sent, through landingPageAdjusted.
            int currentPageIndex = landingPageAdjusted >= 0 ? landingPageAdjusted : pagesShown;
            if (landedAd == null || !queryForNextAd) {
                requestAd(false, landingPage, null, currentPageIndex, event, adQueryParams);
            } else {
                // Sends the landed ad's impression with the query; requestAd marks it as logged so
                // that it is not reported twice.
                requestAd(false, landingPage, landedAd, currentPageIndex, event, adQueryParams);
                logAdAnalytics(landedAd, event);
            }
        } else {
            if (landedAd != null && queryForNextAd) {
                // trackAdEventAt does nothing if the impression was already reported, for example
                // by an earlier query.
                trackAdEvent(landedAd.getImpressionValue(), event, landedAd.impression_tracking_urls, false, landedAd);
            }
        }
    }

    /**
     * A debug preference on non-release builds routes to the direct fetch, which ignores every
     * argument. Otherwise the ad's impression value, the event and the tracking URLs are attached
     * only on the ad's first use. impressionLogged turns true here, so later trackAdEvent calls
     * for the same ad return early.
     */
    private synchronized void requestAd(boolean force, int landedOnPage, Ad impressionOrUnplacedAd, int pageIndex, AdEvent landingEvent, List<String> queryParams) {
        boolean useDfpDirectRequest = FlipboardManager.getInstance().getSharedPreferences().getBoolean("pref_key_enable_dfp_direct_request", false);
        if (!FlipboardManager.isRelease() && useDfpDirectRequest) {
            requestDfpAd();
        } else {

            String adId = null;
            AdEvent event = null;
            List<String> urls = null;
            if (impressionOrUnplacedAd != null && !impressionOrUnplacedAd.impressionLogged) {
                adId = impressionOrUnplacedAd.getImpressionValue();
                event = landingEvent;
                urls = impressionOrUnplacedAd.impression_tracking_urls;
                impressionOrUnplacedAd.impressionLogged = true;
            }

            requestFlintAd(force, landedOnPage, adId, pageIndex, event, urls, queryParams);
        }
    }

    /**
     * Queries AdApi.adQuery and turns the response into holders through NativeAdHelper. The limit
     * parameter carries the force flag from requestAd. A response with no ads is turned into an
     * error, which onError only logs, so nothing is placed. The subscriber keeps at most one
     * pending ad and one unseen native ad, and reports any other fetched ad as unplaced.
     */
    private synchronized void requestFlintAd(boolean limit, int landedOnPage, String adId, int pageIndex, final AdEvent event, List<String> urls, List<String> queryParams) {
        if (requestDisposable != null) {
            RuntimeException exception =new RuntimeException("Tried to get an ad when there was already a request in progress");
            exception.printStackTrace();
            ErrorReporter.report(exception, null);
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        log.info("Requesting ad from Flint");

        // The partner and author ids are sent only for a feed-item manager, and the root topic
        // only for a topic section that is not personalized.
        String partnerId = feedItem != null
                ? feedItem.getPartnerID() : null;
        String authorId = feedItem != null
                ? FlipboardManager.getInstance().getUser().getServiceAccountId(feedItem.getService()) : null;
        final Section section = FlipboardManager.getInstance().getUser().getSectionById(sectionId);
        String authorFeedName = section != null && section.isTopicSection() && !section.isPersonalized()
                ? section.getMeta().getRootTopic() : null;

        // For example, an unplaced ad passed through requestAd sets adId and event UNPLACED, so
        // the query carries that id, the action "unplaced" and the current time. With neither set,
        // all three are null.
        boolean eventHasImpression = adId != null || event != null;
        String adIdIfImpression = eventHasImpression ? adId : null;
        String impressionAction = eventHasImpression && event != null ? event.key : null;
        Long impressionTimeIfImpression = eventHasImpression ? System.currentTimeMillis() : null;
        final Pair<Integer, Integer> adSize = getAdSize();
        final int width = adSize.first;
        final int height = adSize.second;

        // A page index of zero or less, and a false limit, are sent as null.
        Integer pageIndexOrNull = pageIndex > 0 ? pageIndex : null;
        Boolean limitOrNull = limit ? limit : null;
        io.reactivex.Observable observable = AdApi.adQuery(
                this.sectionId, partnerId, queryParams,
                landedOnPage, adIdIfImpression, impressionAction, impressionTimeIfImpression, pageIndexOrNull,
                authorId, authorFeedName, limitOrNull, false, false, useFlintRequests)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext(new io.reactivex.functions.Consumer<FlintObject>() {
                    @Override
                    public void accept(FlintObject o) {
                        if (o.ads == null || o.ads.isEmpty()) {
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new io.reactivex.functions.Function<FlintObject, io.reactivex.Observable<AdManager2.AdHolder>>() {
                    @Override
                    public io.reactivex.Observable<AdManager2.AdHolder> apply(FlintObject adResponse) {
                        boolean isLegacyBannerAd = false;

                        // Redirect entries are skipped, and the first other ad decides the path:
                        // if it has a flcpm value, only the first ad is fetched; otherwise,
                        // including when every entry is a redirect, the ads are fetched in order.
                        for (Ad ad: adResponse.ads) {
                            if ("dfp_redirect".equals(ad.sub_type)) {
                                continue;
                            }
                            isLegacyBannerAd = ad.flcpm != null;
                            break;
                        }
                        if (isLegacyBannerAd) {
                            return NativeAdHelper.fetchFirstAd(adResponse.ads, width, height, false, useFlintRequests, false, adRequestParams, section, feedItem, totalAdsServed + 1);
                        }
                        return NativeAdHelper.fetchAdsInOrder(adResponse.ads, width, height, false, useFlintRequests, false, adRequestParams, section, feedItem, totalAdsServed + 1);
                    }
                })
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        requestDisposable = null;
                    }
                });

        ApiSubscriber<AdHolder> subscriber = new ApiSubscriber<AdHolder>() {
            @Override
            public void onNext(AdHolder adHolder) {
                adHolder.ad.setLoadingTime(System.currentTimeMillis() - currentTimeMillis);

                // The pacing for this ad is read before totalAdsServed is increased below.
                int pacing = getPacingForPage(section, totalAdsServed, feedItem != null);
                adHolder.ad.min_items_before_shown = pacing;
                adHolder.ad.min_pages_before_shown = pacing;

                Ad.Asset assetToLoad = null;
                boolean didLoadAd;

                synchronized (AdManager2.this) {
                    // A holder that arrives while another ad is pending is not kept; it is
                    // reported as unplaced further down.
                    if (adHolder.ad == null || pendingAd != null) {
                        didLoadAd = false;
                    } else {
                        adHolder.ad.setTime(System.currentTimeMillis());
                        // A non-native ad becomes the pending ad, with the asset that best fits
                        // the current size. Its image is preloaded after the lock is released, and
                        // getNextAd decides later when to place it.
                        if (!adHolder.ad.isNative()) {
                            didLoadAd = true;
                            Point initialSize = sizeProvider.getSize();
                            if (initialSize.x == 0 || initialSize.y == 0) {
                                initialSize.set(AndroidUtil.screenWidth(), AndroidUtil.screenHeight());
                            }
                            adHolder.asset = adHolder.ad.getBestAssetToDisplay(initialSize.x, initialSize.y, false);
                            pendingAd = adHolder;
                            assetToLoad = adHolder.asset;
                        } else {
                            didLoadAd = true;
                        }
                    }
                }

                log.info("Got an Ad from Flint request: ad type=" + adHolder.ad.ad_type + ", min_pages_before_shown=" + adHolder.ad.min_pages_before_shown + " min_items_before_shown=" + adHolder.ad.min_items_before_shown);

                if (didLoadAd) {
                    if (adHolder.ad.isNative()) {
                        // A native ad goes straight to the listener, but only when no other native
                        // ad is still unseen; otherwise it is reported as unplaced.
                        if (unseenAd == null) {
                            unseenAd = adHolder.ad;
                            lastAd = adHolder.ad;
                            adListener.invoke(adHolder);
                            totalAdsServed++;
                        } else {
                            trackAdEvent(adHolder.ad.getImpressionValue(), AdEvent.UNPLACED, adHolder.ad.impression_tracking_urls, false, adHolder.ad);
                        }
                    } else {
                        adListener.invoke(adHolder);
                        totalAdsServed++;
                    }
                } else if (adHolder.ad != null) {
                    trackAdEvent(adHolder.ad.getImpressionValue(), AdEvent.UNPLACED, adHolder.ad.impression_tracking_urls, false, adHolder.ad);
                }


                if (assetToLoad != null) {
                    ImageLoader.with(FlipboardManager.getInstance().getAppContext()).load(assetToLoad.url).preload();
                }
            }

            @Override
            public void onError(Throwable ex) {
                log.error("QUERY FAIL %s", ex.getMessage());
            }
        };
        observable.subscribe(subscriber);
        requestDisposable = subscriber;
        // An impression sent with the query also fires its third-party tracking URLs here, but
        // only for IMPRESSION events and not for UNPLACED ones.
        if (event == AdEvent.IMPRESSION && urls != null && !urls.isEmpty()) {
            trackUrls(urls);
        }
    }

    /**
     * Picks the pacing entry at totalAdsServed and clamps it to the last entry. With the list [3,
     * 5, 8], served counts 0, 1 and 5 give 3, 5 and 8. The placement type comes from the section's
     * remote id.
     */
    public static int getPacingForPage(Section section, int totalAdsServed, boolean forArticle) {
        if (section == null) {
            return defaultAdPacing;
        } else {
            String adPlacementId = getAdPlacementType(section.getRemoteId(), forArticle);
            List<Integer> adPacings = ServiceConfig.getCurrent().getAdPacing().get(adPlacementId);
            if (adPacings == null) {
                return defaultAdPacing;
            } else {
                int itemIndex = totalAdsServed >= adPacings.size() ? adPacings.size() - 1 : totalAdsServed;
                return adPacings.get(itemIndex);
            }
        }
    }

    public int getPacing(Section section) {
        return getPacingForPage(section, totalAdsServed, feedItem != null);
    }

    public static void trackAdEvent(String adId, final AdEvent event, List<String> urls, boolean missedAnyDueToQuerySize, final Ad ad) {
        trackAdEventAt(adId, System.currentTimeMillis(), event, urls, missedAnyDueToQuerySize, ad);
    }

    /**
     * Reports each ad at most once, since any earlier report sets impressionLogged. A
     * custom-template impression is recorded through a posted runnable. A non-null adId sends
     * AdApi.trackImpression, plus the third-party URLs for IMPRESSION events. Analytics are logged
     * only if one of those steps set the flag, so an ad with no id and no custom template is
     * neither reported nor flagged.
     */
    private static void trackAdEventAt(String adId, long timeMillis, final AdEvent event, List<String> urls, boolean missedAnyDueToQuerySize, final Ad ad) {
        if (ad.impressionLogged) {
            return;
        }

        if (ad != null && ad.item != null && ad.item.getDfpNativeCustomTemplateAd() != null && event == AdEvent.IMPRESSION) {
            ad.impressionLogged = true;
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    ad.item.getDfpNativeCustomTemplateAd().recordImpression();
                }
            });
        }
        if (adId != null) {
            ad.impressionLogged = true;
            String impressionAction = event != null ? event.key : null;
            AdApi.trackImpression(adId, impressionAction, timeMillis, missedAnyDueToQuerySize, ad.impressionReason).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(new ApiSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable ex) {
                            log.error("IMPRESSION FAIL %s", ex.getMessage());
                        }
                    });
            if (event == AdEvent.IMPRESSION && urls != null && !urls.isEmpty()) {
                trackUrls(urls);
            }
        }

        if (ad.impressionLogged) {
            logAdAnalytics(ad, event);
        }
    }

    /**
     * Logs the analytics event that matches the ad event (see, skipped or unplaced), with the ad's
     * type as content_type.
     */
    private static void logAdAnalytics(Ad ad, AdEvent event) {
        String contentAction = null;
        switch (event) {
            case IMPRESSION:
                contentAction = "see_ad";
                break;
            case SKIPPED:
                contentAction = "skipped_ad";
                break;
            case UNPLACED:
                contentAction = "unplaced_ad";
                break;
        }

        Bundle analyticsInfo = new Bundle();
        analyticsInfo.putString("content_type", ad.ad_type);
        FlipboardManager.getInstance().getAnalytics().logEvent(contentAction, analyticsInfo);
    }

    public static void logAdMetric(String flintKey, Ad ad, boolean didOpen, boolean isLandingOnSection) {
        logAdMetricWithFlag(flintKey, ad, didOpen, null, isLandingOnSection);
    }

    public static void logAdMetricWithFlag(String flintKey, Ad ad, boolean didOpen, Boolean flag, boolean isLandingOnSection) {
        // The metric time is sent as 0 and the flip time as now.
        sendAdMetric(flintKey, System.currentTimeMillis(), 0L, null, ad, didOpen, null, flag, isLandingOnSection);
    }

    public static void logAdMetricAt(String flintKey, long timeMillis, Ad ad, boolean didOpen, Boolean flag, boolean isLandingOnSection) {
        // The given time becomes the metric time, while the flip time is still the current time.
        sendAdMetric(flintKey, System.currentTimeMillis(), timeMillis, null, ad, didOpen, null, flag, isLandingOnSection);
    }

    /**
     * Does nothing for an empty key, including the click post. The flag is sent as 1 for true, 0
     * for false, or null when absent.
     */
    private static void sendAdMetric(String flintKey, long flipTime, long timeMillis, Integer opens, Ad ad, boolean didOpen, Integer flips, Boolean flag, boolean isLandingOnSection) {
        if (!TextUtils.isEmpty(flintKey)) {
            log.info("logging ad metric: " + flintKey);
            AdApi.trackMetric(flintKey, timeMillis, flipTime, opens, flips, flag != null ? flag ? 1 : 0 : null, isLandingOnSection).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(new ApiSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable ex) {
                            log.error("IMPRESSION FAIL %s", ex.getMessage());
                        }
                    });
            if (didOpen && ad != null) {
                clickedAds.post(ad);
            }
        }
    }

    public static void logAdMetricCounts(String key, long timeMillis, Integer opens, Integer flips, boolean isLandingOnSection) {
        sendAdMetric(key, System.currentTimeMillis(), timeMillis, opens, null, false, flips, null, isLandingOnSection);
    }

    /**
     * Skips null and empty entries, and sends each other URL through the tracking client for the
     * current user.
     */
    public static void trackUrls(List<String> urls) {
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                FlipboardManager.getInstance().getTrackingClient().trackUrl(FlipboardManager.getInstance().getUser(), url);
            }
        }
    }

    /**
     * Lets the custom-template ad handle its own click on the UI thread, then records the click
     * like any other ad.
     */
    public static void onAdNativeClick(final String flintKey, final List<String> urls, final Ad ad, final com.google.android.gms.ads.formats.NativeCustomTemplateAd unifiedNativeAd, final String clickUrl, final boolean isLandingOnSection) {
        if (unifiedNativeAd != null) {
            ViewTextUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unifiedNativeAd.performClick(clickUrl);
                }
            });
        }
        trackAdClick(flintKey, urls, ad, isLandingOnSection);
    }

    /**
     * The AdApi click call needs a non-empty key. The tracking URLs, the clickedAds post and the
     * click_ad analytics event happen whatever the key.
     */
    public static void trackAdClick(String flintKey, List<String> urls, Ad ad, boolean isLandingOnSection) {
        if (!TextUtils.isEmpty(flintKey)) {
            log.info("logging ad click: " + flintKey);
            AdApi.trackClick(flintKey, System.currentTimeMillis(), isLandingOnSection).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(new ApiSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable ex) {
                            log.warning("ad click request failed with error: %s", ex.getMessage());
                        }
                    });
        }

        if (urls != null && !urls.isEmpty()) {
            trackUrls(urls);
        }

        if (ad != null) {
            clickedAds.post(ad);
        }

        Bundle analyticsInfo = new Bundle();
        if (ad != null) {
            analyticsInfo.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getInstance().getAnalytics().logEvent("click_ad", analyticsInfo);
    }

    /**
     * Ignores a null URL. Deep-link ads and market URLs open through a view intent tagged with the
     * origin section. Internal-scheme URLs either open a section, ask to follow one, or go to the
     * URL handler. Purchase-path URLs go through ButtonLinks, and anything else opens with
     * IntentUtil.
     */
    public static void openAdLink(final FlipboardActivity activity, final Section section, final Ad ad, final String url) {
        if (url == null) {
            return;
        }

        if (ad.deeplink_clicks || url.startsWith("market:")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (section != null) {
                i.putExtra("extra_origin_section_id", section.getRemoteId());
            }
            i.putExtra("flipboard_nav_from", "advertisement");
            activity.startActivity(i);
        } else {
            if (url.startsWith("flipboard:")) {
                final Uri uri = Uri.parse(url);
                String sectionidentifier = uri.getLastPathSegment();
                // The last path segment names the section; if it is empty, nothing opens.
                if ("showSection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(sectionidentifier)) {
                        String title = uri.getQueryParameter("title");
                        String image = uri.getQueryParameter("imageURL");
                        String nav = uri.getQueryParameter("referrer");
                        if (TextUtils.isEmpty(nav)) {
                            nav = "advertisement";
                        }
                        SectionNavigator.create(sectionidentifier, title, null, "flipboard", image, ad, section)
                                .launch(activity, nav);
                    }
                    return;
                } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(sectionidentifier)) {
                        final ConfirmDialog dlg = new ConfirmDialog();
                        dlg.setTitle(activity.getString(R.string.add_section_title));
                        String title = uri.getQueryParameter("title");
                        if (TextUtils.isEmpty(title)) {
                            dlg.setMessage(activity.getString(R.string.add_section_msg));
                        } else {
                            String addSection = activity.getString(R.string.add_section_msg_format);
                            dlg.setMessage(Joiner.format(addSection, title));
                        }
                        dlg.setPositiveButton(R.string.social_button_follow);
                        dlg.setNegativeButton(R.string.cancel_button);
                        dlg.setDialogListener(new DialogDismissListener() {
                            @Override
                            public void onPositiveButtonClicked(androidx.fragment.app.DialogFragment dialog) {
                                FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null);
                            }
                        });
                        dlg.show(activity, "ad_follow_section");
                    }
                    return;
                } else {
                    // Falls back to opening the URL when the handler does not accept it.
                    if (FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null)) {
                        return;
                    }
                    IntentUtil.openUrl(activity, url, ad, section);
                }
            } else if (ButtonLinks.isButtonUrl(url, false, null, false, false, false, true)) {
                // The callback opens the URL the ordinary way when the purchase path ends without
                // handling it.
                ButtonLinks.launchPurchasePath(url, activity, section, null, "advertisement", false, new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke() {
                        IntentUtil.openUrl(activity, url, ad, section);
                        return null;
                    }
                });
            } else {
                IntentUtil.openUrl(activity, url, ad, section);
            }
        }
    }

    /**
     * Returns the holder to place, or null. A pending ad is placed only when no pager is given or
     * the pager is on its last page, the ad's page count is met, and its page is no later than the
     * next slot. For example, with pageIndex 4 and lastPageIndexShown 6 the ad goes to page 7. An
     * expired ad is dropped and a new one requested, with the old one reported unplaced.
     */
    public synchronized AdHolder getNextAd(int pageIndex, SectionPager sectionPager, List<String> queryParams) {
        if (!adsEnabled || paused) {
            return null;
        }

        log.debug("next ad %s, currentPageIndex=%s", pendingAd != null, pageIndex);

        if (isNextAdReady()) {
            AdHolder adToPlace = pendingAd;
            boolean beforeLastPage = sectionPager != null && sectionPager.currentPage != sectionPager.pageCount - 1;
            int nextAdPage = Math.max(pageIndex, lastPageIndexShown) + 1;
            boolean isAdExpired = false;
            Ad advertisement = null;
            if (adToPlace != null && !beforeLastPage) {
                advertisement = adToPlace.ad;
                long now = System.currentTimeMillis();
                isAdExpired = advertisement.isExpired(now);
                if (isAdExpired) {
                    pendingAd = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago",
                            now - advertisement.getTime());
                } else {
                    if (pagesShown >= advertisement.min_pages_before_shown && advertisement.getPage() <= nextAdPage) {
                        log.info("next ad at %s at %s, lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s", nextAdPage, pageIndex, lastPageIndexShown, pagesShown, itemsShown);
                        advertisement.setPage(nextAdPage);

                        // A brand-safety ad pauses the manager and leaves pendingAd and lastAd as
                        // they are. setLoadedAd performs the same clearing and recording at the
                        // ad's page.
                        if (adToPlace.brandSafetyKeys != null) {
                            setPaused(true);
                        } else {
                            pendingAd = null;
                            lastAd = advertisement;
                            adPages.addAdPage(nextAdPage, adToPlace);
                        }
                        return adToPlace;
                    }
                    // Clearing it means a ready but unplaceable ad stays pending and triggers no
                    // new request.
                    advertisement = null;
                }
            }
            if (advertisement != null) {
                log.debug("No unplaced ad, trying to get a new one", new Object[0]);
                requestAd(false, pageIndex, advertisement, pagesShown, AdEvent.UNPLACED, queryParams);
            }
        }
        return null;
    }

    /**
     * Records the holder at its ad's page, like setLoadedAd but without clearing pendingAd.
     */
    public void placeAd(AdHolder ad) {
        lastAd = ad.ad;
        adPages.addAdPage(lastAd.getPage(), ad);
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * A pending ad takes priority: it is removed, and any running fetch is kept. Only when nothing
     * is pending is the running fetch disposed. The follow-up calls run outside the lock.
     */
    public void discardUnplacedAd(int pageIndex, boolean requestNewAd, List<String> queryParams) {
        if (!adsEnabled) {
            return;
        }

        boolean cancelledRequest = false;
        AdHolder adToDiscard = null;
        synchronized (this) {
            if (pendingAd != null) {
                adToDiscard = pendingAd;
                pendingAd = null;
            } else if (requestDisposable != null) {
                cancelledRequest = true;
                requestDisposable.dispose();
            }
        }

        if (adToDiscard != null) {
            log.debug("Discarding unplaced ad, replacing: " + requestNewAd, new Object[0]);
            if (requestNewAd) {
                // The discarded ad's unplaced event travels with the new query instead of being
                // reported separately.
                requestAd(false, pageIndex, adToDiscard.ad, pagesShown, AdEvent.UNPLACED, queryParams);
            } else {
                trackAdEvent(adToDiscard.ad.getImpressionValue(), AdEvent.UNPLACED, adToDiscard.ad.impression_tracking_urls, false, adToDiscard.ad);
            }
        } else if (requestNewAd && cancelledRequest) {
            log.info("discarding in progress ad");
            // Passes no ad, so requestAd attaches no impression fields even though the event is
            // UNPLACED.
            requestAd(false, pageIndex, null, pagesShown, AdEvent.UNPLACED, queryParams);
        } else {
            log.debug("no ad to discard", new Object[0]);
        }
    }

    /**
     * Reports a pending ad as unplaced, or cancels a running fetch, without requesting a
     * replacement.
     */
    public void discardAd() {
        discardUnplacedAd(-1, false, null);
    }
}
