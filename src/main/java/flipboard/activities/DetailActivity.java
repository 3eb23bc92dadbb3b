/*
 * Shows one feed item full screen, choosing in onCreate, from intent extras, saved state and
 * metering access, between a paged magazine view, an image, a video, a web page, a section-loading
 * placeholder or a subscribe/sign-in road block. A magazine item is wrapped in a DetailFlipView
 * whose flip events, delivered through RxJava streams bound to the activity lifecycle, count
 * flips, record whether the last page was reached and drive the ad manager. Both the ad manager's
 * callback and idle flips call tryInsertAdPage, which inserts ad pages into the magazine. Touch
 * dispatch adds pinch-to-close and swipe-to-dismiss. finish returns the ad spacing count to the
 * caller, and onDestroy sends an item-viewed usage event built from the flip count and the time
 * accumulated between onResume and onPause.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import flipboard.gui.FLWebView;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.ToastUtils;
import flipboard.gui.ViewExecutors;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.ImageDetailView;
import flipboard.gui.item.RelatedItemsView;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.SectionDetailView;
import flipboard.gui.section.SectionEvents;
import flipboard.gui.section.ActiveTimeEvent;
import flipboard.gui.section.SectionTitles;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.app.flipview.DetailView;
import flipboard.app.flipview.FlipEvents;
import flipboard.app.flipview.DetailFlipView;
import flipboard.app.flipview.SimpleDetailView;
import flipboard.service.AdManager2;
import flipboard.service.FeedItemHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.util.AccountUtil;
import flipboard.util.DownloadCache;
import flipboard.util.ErrorReporter;
import flipboard.util.HappyUserTracker;
import flipboard.util.IntentUtil;
import flipboard.util.ImageSaver;
import flipboard.util.Logger;
import flipboard.util.MeteringHelper;
import flipboard.util.NavigablePage;
import flipboard.util.SocialActions;
import flipboard.util.VideoActions;
import flipboard.util.WebViewClients;

import app.rx.ActivityLifecycleProvider;
import app.rx.ApiSubscriber;
import app.rx.ValueHolder;
import app.usage.UsageEvents;

import flipboard.json.JsonUtils;
import flipboard.app.firstlaunch.FirstLaunchState;
import flipboard.app.R;
import core.toolbox.Observer;
import flipboard.toolbox.ViewTextUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity used for displaying detail view items: magazines, articles, images, etc.
 */
public class DetailActivity extends SectionItemActivity {
    /**
     * Logger used only to report page count and current index when a flip finishes.
     */
    private static final Logger detailTabLog = Logger.create("detail-tab");

    /**
     * Set once the magazine lands idle on its final page, and stays true until sendItemViewedEvent
     * reports it and clears it.
     */
    boolean reachedLastPage = false;
    /**
     * Starts at 1 so the first page counts as seen; raised on each FLIP_WILL_COMPLETE and reset to
     * 1 after the item-viewed event.
     */
    int flipCount = 1;
    /**
     * Ad spacing carried between screens: read from the intent, passed to adLoader.reset,
     * refreshed from getPagesShown after each landing, and returned in the finish result.
     */
    int pagesSinceLastAd;

    /**
     * Created lazily in refreshAdForPage under adLock; stays null until then, so callers check it
     * before use.
     */
    AdManager2 adLoader;
    /**
     * Non-null only when the item is paged (singleViewMode false) or when setDetailView receives a
     * magazine view after a section load.
     */
    DetailFlipView flipView2;
    /**
     * Set by createDetailView when it builds a FlipmagDetailView; it selects the orientation rule
     * and enables swipe-to-dismiss.
     */
    private boolean flipmagMode;
    /**
     * True when the chosen view is set as content directly, without a flip view around it.
     */
    private boolean singleViewMode;
    /**
     * True while the section is being loaded or paged to find an item that was not present
     * locally.
     */
    private boolean sectionFetchNew;
    SectionDetailView sectionView;
    /**
     * Kept so onDestroy can detach the observer if the section load is still running when the
     * screen goes away.
     */
    private Observer<Section, Section.Message, Object> sectionObserver;
    /**
     * The resolved item this screen shows and reports on, held apart from the inherited
     * currentItem field.
     */
    FeedItem currentItem2;
    /**
     * Maps a page index inside the magazine to the ad placed there; SparseArray keeps keys sorted
     * ascending, so keyAt(size - 1) is the highest ad page.
     */
    SparseArray<Ad> adsByPage = new SparseArray<>();
    /**
     * Set after the related-items page is appended, which limits later ad inserts to indices below
     * the current page count.
     */
    boolean adInserted;

    /**
     * Taps come in quick successions so need to keep track of max
     */
    private int maxPointerCount;
    /**
     * Finger distance in pixels recorded when the second pointer goes down; 0 means no pinch is in
     * progress.
     */
    private double pinchStartDistance;
    /**
     * elapsedRealtime taken at onResume; onPause subtracts it to add the visible interval to
     * timeSpentMs.
     */
    private long resumeTimeMs;
    private long timeSpentMs;

    /**
     * True only when the item is metered and its content service equals the section's service.
     */
    private boolean meteringBlocking;
    /**
     * Like meteringBlocking, but also true on compact layouts when the item's service is metered
     * even if the section's service differs.
     */
    private boolean meteringActive;
    private boolean openedFromBriefing = false;
    /**
     * When set, finish replaces the exit animation with a fade-out.
     */
    private boolean fadeOnFinish;
    private String flipboardButtonTitle;
    /**
     * From the extra_launched_by_sstream intent flag; together with originSection it adds an
     * origin-section button to the toolbar or social bar.
     */
    private boolean launchedBySstream;
    private Section originSection;
    /**
     * Set only when opened with an image URL extra; the toolbar uses it to offer a save-image
     * action when there is no current item.
     */
    String imageUrl;
    String navFrom;

    /**
     * Both thresholds are converted from dp to pixels in onCreate (14dp down, 120dp up), so the
     * upward dismiss needs a much longer drag.
     */
    private float swipeDownThreshold;
    private float swipeUpThreshold;
    private float touchStartY;
    /**
     * Last web view built by this screen; touch dispatch, back navigation and onDestroy all read
     * it.
     */
    private WebDetailView webDetailView;
    private DetailView currentDetailView;

    /**
     * Returns null when there is no flip view or the current index is past the page count, so
     * callers can use instanceof checks without a null check.
     */
    private View getCurrentPageView() {
        if (flipView2 != null && flipView2.getCurrentViewIndex() < flipView2.getNumberOfPages()) {
            return flipView2.getPageView(flipView2.getCurrentViewIndex());
        }
        return null;
    }

    /**
     * Registers the observer before refreshing, so the END_UPDATE of that refresh reaches it, then
     * returns a placeholder that shows loading until the item is found or the feed runs out.
     */
    private DetailView createSectionView() {
        section.addObserver(sectionObserver = new Observer<Section, Section.Message, Object>() {
            // Counts END_UPDATE rounds handled by this observer; retries stop once it reaches 40.
            int attempts;

            @Override
            public void update(Section s, Section.Message message, final Object data) {
                switch (message) {
                    case END_UPDATE: {
                        attempts++;
                        // Detached on every update so each load is handled once; it is re-attached
                        // only when another page load is requested below.
                        section.removeObserver(this);
                        sectionFetchNew = false;
                        if (section.hasItems()) {
                            // Uses the currentItemId field, not the local of the same name
                            // declared in onCreate.
                            currentItem = section.findItemById(currentItemId);
                            currentItem = FeedItemHelper.resolve(currentItem);
                            if (currentItem != null) {
                                currentItem2 = currentItem;
                                if (isFinishing()) {
                                    break;
                                }
                                // The UI swap is posted, and isFinishing is checked again inside
                                // because the screen can close before the runnable runs.
                                flipboardManager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            // Album items are handed to their own section screen
                                            // and this one closes, instead of building a detail
                                            // view.
                                            if (currentItem.isAlbum()) {
                                                SocialActions.openDetailSection(currentItem, DetailActivity.this, navFrom);
                                                finish();
                                            } else {
                                                DetailView detailView = createDetailView(currentItem);
                                                applyOrientation();
                                                setDetailView(detailView);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            Logger.main.warning("Section has no items in detailview");
                        }
                        // Keeps paging while the section has items, is not at the end of the feed
                        // and fewer than 40 updates have been handled: the first refresh plus at
                        // most 39 loadMore calls, each started 50 ms later.
                        if (currentItem == null) {
                            // keep loading the section until the item shows up
                            if (section.hasItems() && attempts < 40 && !section.isEndOfFeed()) {
                                sectionFetchNew = true;
                                section.addObserver(this);
                                flipboardManager.postDelayed(50L, new Runnable() {
                                    @Override
                                    public void run() {
                                        SectionLoader.loadMore(section);
                                    }
                                });
                                break;
                            }
                            // Reached when the item was not found and retrying has stopped (no
                            // items, end of feed, or 40 attempts), so the placeholder switches to
                            // its no-content state.
                            Logger.main.warning("DetailView is null after section load, showing no-content view instead");
                            if (isFinishing()) {
                                break;
                            }
                            flipboardManager.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sectionView != null) {
                                        sectionView.showNoContent();
                                    }
                                }
                            });
                        }
                        break;
                    }
                    // The update data is read as a Boolean, and only an explicit TRUE switches the
                    // placeholder to loading.
                    case IN_PROGRESS:
                        flipboardManager.post(new Runnable() {
                            @Override
                            public void run() {
                                boolean inProgress = Boolean.TRUE.equals(data);
                                if (sectionView != null && inProgress) {
                                    sectionView.showLoading();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        // Refreshing only after the observer is attached ensures the first END_UPDATE is not
        // missed.
        SectionLoader.refreshSection(section, false);
        sectionView = new SectionDetailView(this, section, navFrom, false);
        sectionView.showLoading();
        return new SimpleDetailView(sectionView);
    }

    @Override
    public List<FeedItem> getDisplayedItems() {
        // Collections.singletonList accepts null, so this list holds a null entry when no item was
        // resolved.
        return Collections.singletonList(currentItem2);
    }

    @Override
    protected void applyOrientation() {
        // Magazine pages use the superclass rule except on one manufacturer and model pair, which
        // is locked to portrait; other detail views follow the user's rotation setting.
        if (flipmagMode) {
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase().equals("kftt")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                super.applyOrientation();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Click-handler shape (a single View argument) that routes to the same back navigation used
     * elsewhere.
     */
    public void onCloseCornerPressed(View view) {
        handleBackNavigation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen flags are applied again after rotation or other configuration changes.
        applyFullscreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass may already have called finish, in which case no setup runs.
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        // Closes when there is no section and the intent carries at most one extra.
        if (section == null && (extras == null || extras.size() <= 1)) {
            Logger.main.info("exiting, no section present");
            finish();
            return;

        }

        // Only a device that is offline and whose mobile data setting reads "disabled" is turned
        // away with a toast.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            String networkStatus = FlipboardManager.getInstance().getNetworkManager().getCurrentMobileDataSetting();
            if (networkStatus != null && networkStatus.equals("disabled")) {
                ToastUtils.show(this, getResources().getString(R.string.network_not_available));
                finish();
                return;
            }
        }

        setBottomSheetEnabled(true);

        // Briefing launches enable swipe-to-dismiss and the scroll-to-bottom close in
        // createDetailView.
        openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", openedFromBriefing);
        swipeDownThreshold = ViewTextUtils.dpToPx(this, 14f);
        swipeUpThreshold = ViewTextUtils.dpToPx(this, 120f);

        // getInt returns 0 when the extra is absent, so spacing starts fresh.
        pagesSinceLastAd = extras.getInt("pages_since_last_ad");

        boolean openedFromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // A widget launch clears launchedByFlipboard, so below it is treated as an external open
        // and pinch-to-close uses back navigation.
        launchedByFlipboard = launchedByFlipboard && !openedFromWidget; // no go if launched from e.g. widget

        if (currentItem != null) {
            // Metering is judged on the inherited currentItem before currentItem2 is resolved,
            // comparing its content service with the section's service.
            boolean sectionCanServeMessage = currentItem.getContentService() != null && currentItem.getContentService().equals(section.getService());
            meteringBlocking = currentItem.getMeteringEnabled() && sectionCanServeMessage;
            meteringActive = currentItem.getMeteringEnabled() && (sectionCanServeMessage || (FlipboardManager.getInstance().isCompactLayout() && FlipboardManager.getInstance().isMeteredService(currentItem.getContentService())));
        }

        // get the item specified in the saved state or in the extras
        String currentItemId;
        // Saved state wins over the intent so a recreated screen reopens the item that was being
        // shown.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item")) {
            currentItemId = savedInstanceState.getString("extra_current_item");
        } else {
            currentItemId = extras.getString("extra_current_item");
        }
        if (section != null) {
            currentItem2 = section.findItemById(currentItemId);
            currentItem2 = FeedItemHelper.resolve(currentItem2);

            // If the section no longer holds the item, it is rebuilt from the JSON written in
            // onSaveInstanceState and added back so later lookups by id find it.
            if (currentItem2 == null && savedInstanceState != null) {
                final String itemJson = savedInstanceState.getString("state_item_json");
                if (itemJson != null) {
                    currentItem2 = JsonUtils.fromJson(itemJson, FeedItem.class);
                    if (section != null && currentItem2 != null) {
                        section.addItems(Collections.singletonList(currentItem2));
                    }
                }
            }

            // Widget taps and section open marking are recorded only for external launches.
            if (!launchedByFlipboard) {
                if (openedFromWidget) {
                    UsageEvents.widgetTap(getIntent(), section.getRemoteId(), currentItemId, currentItem2);
                }
                section.markItemOpened();
            }
        }

        navFrom = extras.getString("flipboard_nav_from");

        FeedItem item = currentItem2;
        // With no resolved item, a synthetic item carrying only the id stands in for read marking
        // and usage logging; a positive referring ad id attaches an ad holder built from the
        // extras.
        if (item == null) {
            item = new FeedItem("synthetic-client-unknown-item-type");
            item.setId(currentItemId);

            int referringAdId = extras.getInt("extra_referring_ad_id");
            if (referringAdId > 0) {
                Ad referringAd = new Ad();
                referringAd.ad_id = referringAdId;
                referringAd.ad_type = extras.getString("extra_referring_ad_type");
                item.setAdHolder(new AdManager2.AdHolder(referringAd));
            }
        }
        markItemRead(null, item, section);
        UsageEvents.itemEnter(item, section, navFrom, null);

        DetailView detailView = null;

        // Access is checked on the inherited currentItem; a NONE result with active metering
        // selects the road block.
        MeteringHelper.Result result = MeteringHelper.checkAccess(this, currentItem);

        if (meteringActive && result == MeteringHelper.Result.NONE) {
            // Metering enabled, but no permission so present sub/login road block
            final RoadBlock roadBlock = (RoadBlock) View.inflate(this, R.layout.nyt_roadblock, null);
            // The road block buttons act on the item's content service: subscribe tries the
            // service's subscribe link first, sign-in goes straight to the login screen.
            final String service = currentItem.getContentService();
            roadBlock.setService(service);
            roadBlock.setLogoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateTo(service);
                }
            });
            roadBlock.setSubscribeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchServiceLogin(roadBlock, service, true);
                }
            });
            roadBlock.setSignInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchServiceLogin(roadBlock, service, false);
                }
            });
            detailView = new SimpleDetailView(roadBlock);
            // The road block is shown directly, so no flip view or ad streams are created for it.
            singleViewMode = true;
        } else {
            if (extras.getBoolean("section_fetch_new", false)) {
                sectionFetchNew = true;
            }

            launchedBySstream = extras.getBoolean("extra_launched_by_sstream", false);
            if (launchedBySstream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title");
                String originSectionId = getIntent().getStringExtra("extra_origin_section_id");
                if (originSectionId != null) {
                    // Looks up the origin section on the user, creating and adding one by id if
                    // the user lacks it; with no id the current section is the origin.
                    originSection = flipboardManager.getUser().getSectionById(originSectionId);
                    if (originSection == null) {
                        originSection = new Section(originSectionId, null, null, null, null, false);
                        flipboardManager.getUser().addSection(originSection);
                    }
                } else {
                    originSection = section;
                }
            }

            // Precedence is image URL, then open URL, then a pending section fetch for a missing
            // item, then the resolved item.
            if (extras.containsKey("detail_image_url")) {
                detailView = createDetailViewFromExtras(extras);
                singleViewMode = true;
            } else if (extras.containsKey("detail_open_url")) {
                detailView = createDetailViewFromExtras(extras);
                if (currentItem2 != null) {
                    MeteringHelper.trackItemOpened(this, currentItem2);
                }
                singleViewMode = true;
            } else if (currentItem == null && sectionFetchNew) {
                // Load the whole section view if the item was not found locally.
                if (this.section != null) {
                    // A missing item with section_fetch_new set shows the section placeholder,
                    // which swaps in the real view through setDetailView once the item loads.
                    detailView = createSectionView();
                    singleViewMode = true;
                } else {
                    // Clearing the flag lets the null-view check below close the screen.
                    ErrorReporter.report(new IllegalStateException("Section null from sstream"), null);
                    sectionFetchNew = false;
                }
            } else if (currentItem2 != null) {
                detailView = createDetailView(currentItem2);
                MeteringHelper.trackItemOpened(this, currentItem2);
                // Only magazine items stay in paged mode; every other kind of item is shown on its
                // own.
                if (!flipmagMode) {
                    singleViewMode = true;
                }
            }
        }
        // With no view and no pending section fetch there is nothing to show; widget launches
        // leave through back navigation, other launches just finish.
        if (detailView == null && !sectionFetchNew) {
            // We are finishing as we can't have a null view.
            Logger.main.info("exiting, can't find a fitting detailview");
            ErrorReporter.report(new IllegalStateException("can't find " +
                    "a fitting detailview"), "section is " + section + ", item id is " + currentItemId + ", extras: " + extras);
            if (openedFromWidget) {
                handleBackNavigation();
            } else {
                finish();
            }
            return;
        }

        if (!singleViewMode) {
            // Flip view with four textures, flip-to-refresh turned off, and the inherited
            // cancelDistance as its cancel distance.
            flipView2 = new DetailFlipView(this, ViewExecutors.instance.getExecutor()) {
                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }

                @Override
                protected boolean canFlipToRefresh() {
                    return false;
                }

                @Override
                protected void onFlipToRefresh() {
                }

                @Override
                protected int getCancelDistance() {
                    return cancelDistance;
                }
            };
            flipView2.setShouldHaveFlipToRefresh(false);

            // Only events from this flip view are kept; the subscription ends with the activity
            // lifecycle and runs on the main thread.
            FlipEvents.events().filter(new io.reactivex.functions.Predicate<FlipEvents.FlipEvent>() {
                @Override
                public boolean test(FlipEvents.FlipEvent flipEvent) {
                    return flipEvent.view == flipView2 && (flipEvent.state == FlipEvents.State.FLIP_WILL_COMPLETE
                            || flipEvent.state == FlipEvents.State.FLIP_FINISHED);
                }
            }).compose(ActivityLifecycleProvider.bind(this)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.functions.Consumer<FlipEvents.FlipEvent>() {
                @Override
                public void accept(FlipEvents.FlipEvent flipEvent) {
                    // Page flipped forward, increase flip count
                    if (flipEvent.state == FlipEvents.State.FLIP_WILL_COMPLETE) {
                        // FLIP_WILL_COMPLETE fires once per committed flip, so flipCount tracks
                        // pages reached rather than drag attempts.
                        flipCount++;
                    } else if (flipEvent.state == FlipEvents.State.FLIP_FINISHED) {
                        detailTabLog.info("Number of pages: %d, current index: %d", flipView2.getNumberOfPages(), flipView2.getCurrentViewIndex());
                    }
                }
            }).subscribe();

            // Add first View.
            flipView2.addPage(detailView, null);
            // The flip view is registered with the superclass before becoming the content view.
            setFlipView(flipView2);
            if (FlipboardManager.getInstance().isCompactLayout()) {
                // Adds the related-items page on compact layouts; insertRelatedItemsPage casts the
                // current page to FlipmagDetailView, so the first page must be the magazine view.
                insertRelatedItemsPage();
            }
            setContentView(flipView2);
            currentDetailView = detailView;
        } else {
            currentDetailView = detailView;
            if (detailView != null) {
                setContentView(currentDetailView.getView());
            }
        }

        // initialize the first ad with the current section and feed item
        if (currentItem != null && flipView2 != null) {
            // The index is captured once here; the first ad setup uses it even if the user flips
            // before the background task runs.
            final int currentIndex = flipView2.getCurrentViewIndex();
            // An empty Observable completes at once, so doOnComplete just runs refreshAdForPage
            // once on the computation scheduler with resetAd true, discarding any earlier ad
            // loader.
            io.reactivex.Observable.empty()
                    .compose(ActivityLifecycleProvider.bind(this))
                    .observeOn(io.reactivex.schedulers.Schedulers.computation())
                    .doOnComplete(new io.reactivex.functions.Action() {
                        @Override
                        public void run() {
                            refreshAdForPage(currentIndex, true);
                        }
                    })
                    .subscribe();


            // Second flip stream: ad bookkeeping runs on the computation scheduler for idle and
            // will-complete events, then only idle events reach the main thread to try an ad
            // insert.
            FlipEvents.events().filter(new io.reactivex.functions.Predicate<FlipEvents.FlipEvent>() {
                @Override
                public boolean test(FlipEvents.FlipEvent flipEvent) {
                    return flipEvent.view == flipView2 &&
                            (flipEvent.state == FlipEvents.State.FLIPS_IDLE ||
                                    flipEvent.state == FlipEvents.State.FLIP_WILL_COMPLETE);
                }
            }).compose(ActivityLifecycleProvider.bind(DetailActivity.this)).observeOn(io.reactivex.schedulers.Schedulers.computation()).map(new io.reactivex.functions.Function<FlipEvents.FlipEvent, FlipEvents.FlipEvent>() {
                @Override
                public FlipEvents.FlipEvent apply(FlipEvents.FlipEvent flipEvent) throws Exception {
                    if (flipEvent.page != null) {
                        // Ad work applies only when the flip view's current page holds a magazine
                        // view.
                        View pageView = flipEvent.page.getChild();
                        if (pageView instanceof FlipmagDetailView) {
                            FlipmagDetailView fv = (FlipmagDetailView) pageView;
                            if (adLoader == null) {
                                // need to re-init the ad loader
                                refreshAdForPage(currentIndex, false);
                            }
                            if (flipEvent.state == FlipEvents.State.FLIPS_IDLE) {
                                int page = fv.getCurrentPage();
                                // Latches true, e.g. with 10 magazine pages, landing on page 9
                                // sets it and flipping back keeps it set.
                                reachedLastPage = reachedLastPage || page == fv.getPageCount() - 1;
                                if (adLoader != null) {
                                    Ad adForCurrentPage = adsByPage.get(page);
                                    // Tells the ad manager which page was landed on and which ad,
                                    // if any, sits there, then copies back its running pages-shown
                                    // count.
                                    adLoader.onPageLanded(page, adForCurrentPage, 0, FeedItemHelper.getAdTarget(currentItem2), null);
                                    pagesSinceLastAd = adLoader.getPagesShown();
                                }
                            }
                        }
                    }
                    return flipEvent;
                }

            }).filter(new io.reactivex.functions.Predicate<FlipEvents.FlipEvent>() {
                @Override
                public boolean test(FlipEvents.FlipEvent flipEvent) {
                    return flipEvent.state == FlipEvents.State.FLIPS_IDLE;
                }
            }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.functions.Consumer<FlipEvents.FlipEvent>() {
                @Override
                public void accept(FlipEvents.FlipEvent flipEvent) {
                    // Runs after every idle event, so a due ad gets inserted as soon as flipping
                    // stops.
                    tryInsertAdPage();
                }
            }).subscribe();
        }

        HappyUserTracker.onItemOpened();
        FirstLaunchState.markScreenSeen(this, "detail");

        String targetAction = extras.getString("extra_target_action");
        if ("extra_target_comment".equals(targetAction)) {
            getBottomSheetLayout().post(new Runnable() {
                @Override
                public void run() {
                    SocialActions.openComments(currentItem2, section, DetailActivity.this, navFrom, false);
                }
            });
        } else if ("extra_target_flip".equals(targetAction)) {
            getBottomSheetLayout().post(new Runnable() {
                @Override
                public void run() {
                    SocialActions.shareFromView(DetailActivity.this, getContentView(), section, currentItem2, navFrom, null);
                }
            });
        }
    }

    /**
     * Shared by both road block buttons; the local navFrom, taken from the page's view type,
     * shadows the field for the login extras.
     */
    void launchServiceLogin(NavigablePage page, String service, final boolean subscribe) {
        String navFrom = page.getViewType().toString();

        // Try subscribe link as deep link
        boolean success = false;
        if (subscribe) {
            ConfigService configService = FlipboardManager.getInstance().getConfigService(service);
            // A subscribe web link is tried only when the service config has a non-empty link;
            // success means the URL handler consumed it and this screen stays open.
            if (configService != null && !TextUtils.isEmpty(configService.subscribeWebLink)) {
                success = FlipboardUrlHandler.handleUrl(this, Uri.parse(configService.subscribeWebLink), navFrom, null);
            }
        }

        // Reached for sign-in, for a missing link, or when the link was not handled; the page's
        // exit path records which button led here, then this screen closes.
        if (!success) {
            // Empty subscription link or sign in, launch service login
            Intent login = new Intent(this, ServiceLoginActivity.class);
            login.putExtra("service", service);
            login.putExtra("extra_nav_from", navFrom);
            if (subscribe) {
                login.putExtra("subscribe", true);
                page.setExitPath(MeteringHelper.ExitPath.subscribe);
            } else {
                page.setExitPath(MeteringHelper.ExitPath.signIn);
            }
            login.putExtra("extra_usage_login_opened_from", navFrom);
            startActivity(login);
            finish();
        }
    }

    public void navigateTo(String service) {

    }

    /**
     * Tries to insert the next ad page into the current flipmag.
     */
    void tryInsertAdPage() {
        // It runs from the ad callback and from the FLIPS_IDLE stream, and it assumes flipView2
        // and adLoader are both non-null when the current child is a FlipmagDetailView.
        AccountUtil.logTrace("tryInsertAdPage");
        // Only try to load next ad when not flipping.
        if (flipView2.getRunningFlips() != 0) {
            // A running flip means the page under the finger is changing, so the insert waits for
            // the next idle event or ad callback.
            return;
        }

        View child = flipView2.getCurrentView().getChild();

        if (child instanceof FlipmagDetailView) {
            final FlipmagDetailView flipmagPage = (FlipmagDetailView) child;
            final int currentPage = flipmagPage.getCurrentPage();
            // A holder means an ad is due at a page chosen by the ad manager for the current
            // position and target.
            final AdManager2.AdHolder holder = adLoader.getNextAd(currentPage, null, FeedItemHelper.getAdTarget(currentItem2));

            // an ad is due: download its asset before inserting the page
            if (holder != null) {
                // The insert index comes from the ad itself, not from the current page.
                final int pageIndex = holder.ad.getPage();
                if (holder.asset != null) {
                    int pageCount = flipmagPage.getPageCount();

                    // after the related items page was added, only insert before the last page
                    if (!adInserted || pageIndex < pageCount) {
                        // Ads with an asset are inserted only after the asset bytes are fetched; a
                        // failed fetch discards the ad so the manager can place it later.
                        io.reactivex.Observable<ValueHolder<Pair<byte[], String>>> downloadObservable;
                        // Without an asset URL, an empty observable completes at once and the ad
                        // page is inserted with no download.
                        if (holder.asset.url != null) {
                            downloadObservable = DownloadCache.observeBytes(holder.asset.url).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).compose(ActivityLifecycleProvider.bind(this))
                                    .doOnNext(new io.reactivex.functions.Consumer<ValueHolder<Pair<byte[], String>>>() {
                                        @Override
                                        public void accept(ValueHolder<Pair<byte[], String>> response) {
                                            // A null payload counts as a failed download: throwing
                                            // routes the stream to onFailure.
                                            if (response.getValue() == null) {
                                                throw new RuntimeException("unsuccessful download of ad");
                                            }
                                        }
                                    });
                        } else {
                            downloadObservable = io.reactivex.Observable.empty();
                        }

                        downloadObservable.subscribe(new ApiSubscriber<ValueHolder<Pair<byte[], String>>>() {
                            @Override
                            public void onDone() {
                                // The ad is recorded before insertion so later landings on that
                                // page report it to the ad manager.
                                adsByPage.put(pageIndex, holder.ad);
                                AdItemView adItemView = (AdItemView) View.inflate(DetailActivity.this, R.layout.item_ad, null);
                                adItemView.bind(section, holder);
                                adItemView.setVideoInfo(holder.ad);
                                adItemView.setItem(section, currentItem2);
                                flipmagPage.insertPage(pageIndex, adItemView);
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                AdManager2.log.error(throwable);
                                adLoader.discardUnplacedAd(pageIndex, true, null);
                            }
                        });
                    }
                } else if (holder.ad.item != null && holder.view != null && holder.ad.item.isMraidFullBleed()) {
                    adsByPage.put(pageIndex, holder.ad);
                    flipmagPage.insertPage(pageIndex, holder.view);
                }
            } else if (adLoader.unseenAd != null) {
                Ad unseenAd = adLoader.unseenAd;
                int lastAdPosition;
                if (adsByPage.size() > 0) {
                    lastAdPosition = adsByPage.keyAt(adsByPage.size() - 1);
                } else {
                    lastAdPosition = 0;
                }
                int currentPosition = flipmagPage.getCurrentPage() + 1;
                // Example: last ad at page 3, min_pages_before_shown 4, current page 5:
                // currentPosition is 6 and adPosition max(7, 6) = 7 > 6, so nothing is inserted;
                // with the last ad at 0 and a minimum of 2 it would be 6.
                int adPosition = Math.max(lastAdPosition + unseenAd.min_pages_before_shown, currentPosition);
                if (adPosition >= flipmagPage.getPageCount() || adPosition > currentPosition) {
                    // ad not needed/wanted right now
                    return;
                }
                // Only video ads are inserted from this path; other unseen ads stay queued in
                // unseenAd.
                if (unseenAd.item != null && unseenAd.item.isVideoAd()) {
                    // Video ad handling
                    adsByPage.put(adPosition, unseenAd);
                    VideoAdItemView videoAdItemView = (VideoAdItemView) LayoutInflater.from(this).inflate(R.layout.item_video_ad, flipmagPage, false);
                    videoAdItemView.setItem(section, unseenAd.item);
                    flipmagPage.insertPage(adPosition, videoAdItemView);
                    adLoader.unseenAd = null;
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Without pinch-to-close, web pages pass touches to the superclass only when the web view
        // is not scrolled sideways or more than one finger is down.
        if (!FlipboardManager.getInstance().isPinchToCloseEnabled() || singleViewMode) {
            if (webDetailView != null) {
                touchEnabled = webDetailView.getWebView() == null ||
                        webDetailView.getWebView().getScrollX() == 0 || motionEvent.getPointerCount() > 1;
            }
        } else {
            // need to handle pinch to close before anything else
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // The maximum pointer count restarts on each first touch and grows through the
                // gesture, so a three-finger touch never counts as a pinch.
                maxPointerCount = motionEvent.getPointerCount();
            } else {
                maxPointerCount = Math.max(motionEvent.getPointerCount(), maxPointerCount);
            }
            // This is the raw action, pointer index bits included, which is why
            // ACTION_POINTER_2_DOWN can be compared against it below.
            int action = motionEvent.getAction();
            if (motionEvent.getPointerCount() == 2) {
                // Euclidean distance between the two pointers, e.g. 300 px apart horizontally and
                // 400 px vertically gives 500 px.
                float diffX = Math.abs(motionEvent.getX(0) - motionEvent.getX(1));
                float diffY = Math.abs(motionEvent.getY(0) - motionEvent.getY(1));
                double pinchDiff = Math.sqrt(Math.pow(diffX, 2) + Math.pow(diffY, 2));
                ViewGroup contentView = (ViewGroup) getContentView();
                if (contentView == null || contentView.getChildCount() == 0) {
                    // With no content to scale the event is reported unhandled and neither swipe
                    // handling nor normal dispatch runs.
                    return false;
                }
                View viewToScale = contentView.getChildAt(0);
                // Scale down content, but not up
                if (pinchStartDistance > 0) {
                    // Content shrinks with the pinch but never grows: start 400 px, now 300 px
                    // gives scale 0.75; spreading to 500 px clamps at 1.
                    float scaleFactor = Math.min(1f, (float) (pinchDiff / pinchStartDistance));
                    viewToScale.setScaleX(scaleFactor);
                    viewToScale.setScaleY(scaleFactor);
                }
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                    // The distance is captured when the second finger lands, which is the
                    // reference for scaling and for the close decision.
                    pinchStartDistance = pinchDiff;
                }
                if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    // pinch didn't spread by more than 10% and exactly two fingers were used
                    if (pinchStartDistance > 0 && pinchDiff <= pinchStartDistance * 1.10 && maxPointerCount == 2) {
                        // Example: start 400 px, release at 430 px is within 440 px and closes;
                        // releasing at 450 px does not. Launches from inside the app fade out,
                        // others use back navigation.
                        if (launchedByFlipboard) {
                            fadeOnFinish = true;
                            finish();
                        } else {
                            handleBackNavigation();
                        }
                        return true;
                    }
                    // else reset pinch start distance after pinch release
                    pinchStartDistance = 0;
                }
            }
        }

        // Swipe dismissal sees every event before normal dispatch, in both touch modes.
        handleSwipeDismiss(motionEvent);
        try {
            // An IllegalArgumentException from normal dispatch is logged and the event is reported
            // unhandled instead of crashing.
            return super.dispatchTouchEvent(motionEvent);
        } catch (IllegalArgumentException e) {
            Logger.main.error(e);
            return false;
        }
    }

    private void handleSwipeDismiss(MotionEvent e) {
        // Only for briefing launches of a magazine: dragging down on the first page or up on the
        // last page dismisses the screen.
        if (openedFromBriefing && flipmagMode && currentDetailView instanceof FlipmagDetailView) {
            // Allow swipe to dismiss if opening item from briefing.
            FlipmagDetailView flipmagDetailView = (FlipmagDetailView) currentDetailView;
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Each gesture's first touch sets the origin that later move events are measured
                // against.
                touchStartY = e.getY();
            } else if (flipmagDetailView.getCurrentPage() == 0 && e.getY() - touchStartY > swipeDownThreshold) {
                // Down-drag dismissal: true slides the screen out toward the bottom.
                finishWithTransition(true);
            } else if (flipmagDetailView.getCurrentPage() == flipmagDetailView.getPageCount() - 1 && touchStartY - e.getY() > swipeUpThreshold) {
                finishWithTransition(false);
            }
        }
    }

    @Override
    public void finish() {
        // Active time is the inherited activeTimeMs plus the interval since the inherited
        // resumeTime, which is separate from resumeTimeMs used for the item-viewed event.
        Intent data = new Intent();
        if (section != null) {
            long duration = activeTimeMs;
            if (resumeTime > 0L) {
                duration += (System.currentTimeMillis() - resumeTime);
            }
            SectionEvents.bus.post(new ActiveTimeEvent(section.getRemoteId(), duration));
        }
        data.putExtra("pages_since_last_ad", pagesSinceLastAd);
        // Result code 3 carries pages_since_last_ad back so the caller can continue ad spacing
        // where this screen left off.
        this.setResult(3, data);
        super.finish();
        // The fade must be requested after super.finish to replace the default exit animation.
        if (fadeOnFinish) {
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        // Check if enclosed web view can navigate back in history.
        if (singleViewMode && currentDetailView != null && currentDetailView.getView() instanceof WebDetailView) {
            // A standalone web page consumes back presses while it has history to go back through.
            if (((WebDetailView) currentDetailView.getView()).goBack()) {
                return;
            }
        } else if (getCurrentPageView() instanceof WebDetailView && ((WebDetailView) getCurrentPageView()).goBack()) {
            // In paged mode, a web page on the current flip page gets the same chance to go back
            // in history.
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The fragment is located by the id of the top back stack entry; if none is found,
            // default back handling runs.
            androidx.fragment.app.FragmentManager.BackStackEntry e = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            // Remove the fragment on top of the back stack.
            Fragment f = getSupportFragmentManager().findFragmentById(e.getId());
            if (f != null) {
                androidx.fragment.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.remove(f);
                t.commit();
                getSupportFragmentManager().popBackStack();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adLoader != null) {
            // Discarding the ad releases whatever ad the manager still holds for this item.
            adLoader.discardAd();
        }
        // The section outlives this screen, so an observer still waiting for its update goes too.
        if (sectionObserver != null) {
            // The section can outlive this screen, so an observer still waiting for its update is
            // removed.
            section.removeObserver(sectionObserver);
        }
        // The current flip page, if any, supplies the magazine page count reported with the
        // item-viewed event.
        View pageView = null;
        if (flipView2 != null) {
            int currentIndex = flipView2.getCurrentViewIndex();
            if (flipView2.getNumberOfPages() > currentIndex) {
                pageView = flipView2.getPageView(currentIndex);
            }
        }
        sendItemViewedEvent(currentItem2, pageView);
        if (webDetailView != null && webDetailView.getWebView() != null) {
            // Loading a blank page stops the web view's current content before the activity goes
            // away.
            webDetailView.getWebView().loadUrl("about:blank");
        }
    }

    public void onDetailImageClicked(View v) {
        // Ignored in read-only and preview modes and when the tapped view's tag is not a FeedItem.
        if (!FlipboardManager.getInstance().isReadOnlyMode() && !FlipboardManager.getInstance().isPreviewMode() && v.getTag() instanceof FeedItem) {
            FeedItem item = (FeedItem) v.getTag();
            if (item.isImage()) {
                // zoom images if view is tapped
                Intent imageDetailIntent = IntentUtil.createImageDetailIntent(this, item.getId(), section.getRemoteId(), true, "detail");
                // Request code 101 identifies the zoomed image screen when its result comes back.
                startActivityForResult(imageDetailIntent, 101);
            } else if (item.isVideo()) {
                // Videos are opened by the video player helper with "detail" as the source.
                VideoActions.openVideo(this, section.getRemoteId(), null, item, null, "detail", false);
            }
        }
    }

    /**
     * Always returns true; the item menu is built only when there is a current item, and reply is
     * allowed according to the primary item.
     */
    private static boolean setupToolbarMenu(FLToolbar toolbar, DetailActivity activity) {
        if (activity.currentItem != null) {
            FeedItem primaryItem = activity.currentItem.getPrimaryItem();
            boolean openedFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            // The last argument is false when opened from a briefing or when openedFromSeneca is
            // set.
            toolbar.setupItemMenu(activity.section, activity.currentItem, true, primaryItem.getCanReply(),
                    activity.currentItem, "detail", !openedFromBriefing && !activity.openedFromSeneca);
        }
        toolbar.refreshMenu();
        return true;
    }

    @Override
    protected void onPause() {
        // Visible time is summed across pause and resume cycles, so only foreground time reaches
        // the item-viewed event.
        super.onPause();

        // Remember time spent on item view
        timeSpentMs += SystemClock.elapsedRealtime() - resumeTimeMs;

        // A metered item paused while its road block is the current flip page closes the screen.
        if (flipView2 != null && flipView2.getNumberOfPages() > 0 && (meteringBlocking || meteringActive)) {
            View currentView = flipView2.getPageView(flipView2.getCurrentViewIndex());
            if (currentView instanceof RoadBlock) {
                // paused while roadblock is shown. Clean up and close activity
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the next visible interval; onPause adds it to timeSpentMs.
        resumeTimeMs = SystemClock.elapsedRealtime();

        // Refresh ad for DetailActivity
        final int currentIndex;
        if (flipView2 != null) {
            currentIndex = flipView2.getCurrentViewIndex();
        } else {
            currentIndex = 0;
        }
        // Same empty-Observable trick as onCreate: refreshes the ad loader on the computation
        // scheduler, keeping an existing loader since resetAd is false.
        io.reactivex.Observable.empty()
                .compose(ActivityLifecycleProvider.bind(this))
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .doOnComplete(new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        refreshAdForPage(currentIndex, false);
                    }
                })
                .subscribe();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item id is saved only in paged mode, but the JSON copy is saved whenever there is an
        // item, which lets onCreate rebuild it if the section lost it.
        if (flipView2 != null &&
                currentItem2 != null &&
                currentItem2.getId() != null) {
            outState.putString("extra_current_item", currentItem2.getId());
        }
        if (currentItem2 != null) {
            outState.putString("state_item_json", JsonUtils.toJson(currentItem2));
        }
    }


    @Override
    public String getScreenName() {
        return "item";
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent.getAction() != null &&
                intent.getAction().equals(Intent.ACTION_VIEW) &&
                intent.getCategories() != null &&
                intent.getCategories().contains(Intent.CATEGORY_BROWSABLE) &&
                intent.getDataString() != null &&
                intent.getDataString().contains("flipmag://")) {
            // don't open links to flipmags
            return;
        } else {
            super.startActivity(intent);
        }

    }

    @Override
    protected String getAmlUrl() {
        // Prefers the article URL of the shown item; without one the superclass URL is used.
        if (currentItem2 != null && currentItem2.getArticle() != null && currentItem2.getArticle().url != null) {
            return currentItem2.getArticle().url; // open URL to article if we have it
        } else {
            return super.getAmlUrl();
        }
    }

    /**
     * Key order decides the view when several are present: image URL, then inline HTML, then an
     * external URL.
     */
    private DetailView createDetailViewFromExtras(Bundle extras) {
        View view = null;
        // Check if there is an image to show.
        if (extras.containsKey("detail_image_url")) {
            // Turns off the inherited touchEnabled for image pages, as createDetailView does for
            // image items.
            touchEnabled = false;
            // Show an image detail view.
            imageUrl = extras.getString("detail_image_url");
            ImageDetailView imageDetailView = new ImageDetailView(this, imageUrl, null);
            imageDetailView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    // single tap on image detail activity, close again
                    finish();
                }
            });
            view = imageDetailView;
            // Image pages fade out, whether closed by a single tap or otherwise.
            fadeOnFinish = true;
        } else if (extras.containsKey("flipmag_show_html")) {
            // Show html content
            webDetailView = new WebDetailView(this, createToolbarCallbacks(this));
            view = webDetailView;
            webDetailView.loadHtml(extras.getString("flipmag_show_html"));
        } else if (extras.containsKey("detail_open_url")) {
            //  Show external url
            webDetailView = new WebDetailView(this, createToolbarCallbacks(this));
            view = webDetailView;
            // Wide viewport is used unless the intent sets use_wide_viewport to false.
            webDetailView.loadUrlWithViewport(extras.getString("detail_open_url"),
                    extras.getBoolean("use_wide_viewport", true));
        }
        return new SimpleDetailView(view);
    }

    /**
     * Used when the section load finally finds the item: magazine views get a new flip view with
     * its own flip counter, any other view becomes the content view directly.
     */
    void setDetailView(DetailView detailView) {

        if (detailView instanceof FlipmagDetailView) {
            flipView2 = new DetailFlipView(this, ViewExecutors.instance.getExecutor()) {
                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }

                @Override
                protected boolean canFlipToRefresh() {
                    return false;
                }

                @Override
                protected void onFlipToRefresh() {
                }

                @Override
                protected int getCancelDistance() {
                    return cancelDistance;
                }
            };

            // Counts committed flips for the item-viewed event; errors from the stream are ignored
            // by the empty onFailure.
            FlipEvents.events().filter(new io.reactivex.functions.Predicate<FlipEvents.FlipEvent>() {
                @Override
                public boolean test(FlipEvents.FlipEvent flipEvent) {
                    return flipEvent.view == flipView2 && flipEvent.state == FlipEvents.State.FLIP_WILL_COMPLETE;
                }
            }).compose(ActivityLifecycleProvider.bind(DetailActivity.this)).doOnNext(new io.reactivex.functions.Consumer<FlipEvents.FlipEvent>() {
                @Override
                public void accept(FlipEvents.FlipEvent flipEvent) {
                    flipCount++;
                }
            }).subscribe(new ApiSubscriber<FlipEvents.FlipEvent>() {
                @Override
                public void onFailure(Throwable t) {

                }
            });

            flipView2.setShouldHaveFlipToRefresh(false);
            // The magazine is the only page of this flip view, registered with the superclass
            // before being shown.
            flipView2.addPage(detailView, null);
            setFlipView(flipView2);
            setContentView(flipView2);
        } else {
            setContentView(detailView.getView());
        }
    }

    private void markItemRead(View view, FeedItem item, Section section) {
        // Only readable items that are not already read are marked.
        if (item != null && item.getCanRead() && !item.isRead()) {
            FlipboardManager.getInstance().markRead(section, item);
            FlipboardManager.getInstance().markRead(section, null);
        }
    }

    private void sendItemViewedEvent(FeedItem feedItem, View view) {
        if (feedItem != null) {
            // Stays 0 unless the current flip page is a magazine view.
            int pageCount = 0;
            if (view instanceof FlipmagDetailView) {
                pageCount = ((FlipmagDetailView) view).getPageCount();
            }

            long duration = timeSpentMs;
            // A duration outside 0 to 12 hours is reported and sent as 0, e.g. a 13-hour total or
            // a negative one.
            if (duration > 12 * 60 * 60 * 1000 || duration < 0) { // 12 hrs = 1000 * 60 * 60 * 12
                ErrorReporter.report(new IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=" + duration);
                duration = 0;
            }

            UsageEvents.itemViewed(feedItem, section, reachedLastPage, flipCount, pageCount, duration, navFrom, null);

            // reset values
            reachedLastPage = false;
            flipCount = 1;
            timeSpentMs = 0;
            resumeTimeMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        // Trackball events are consumed at dispatch, so they never reach views.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // trackball events are disabled
        return true;
    }

    public static void setupToolbarOrSocialBar(View view, FeedItem item, final DetailActivity activity) {
        // The tablet social bar is used when the item has an id and the view contains one;
        // otherwise a standard toolbar, if present, is set up.
        if (item != null && item.getId() != null && view.findViewById(R.id.social_bar) != null) {
            // tablet layout uses social bar instead of toolbar
            SocialBarTablet socialBar = view.findViewById(R.id.social_bar);
            socialBar.setVisibility(View.VISIBLE);
            // If the section's latest version of this item is an album, the social bar acts on
            // that album instead.
            FeedItem toUse = activity.section.findLatestItem(item.getId());
            boolean openedFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            socialBar.setItem(toUse != null && toUse.isAlbum() ? toUse : item, activity.section,
                    !openedFromBriefing && !activity.openedFromSeneca);

            if (activity.launchedBySstream && activity.originSection != null) {
                socialBar.setOriginSection(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        } else if (view.findViewById(R.id.toolbar) != null) { // standard action bar
            FLToolbar toolbar = view.findViewById(R.id.toolbar);
            Menu menu = toolbar.getMenu();
            if (activity.currentItem != null) {
                setupToolbarMenu(toolbar, activity);
            } else if (activity.imageUrl != null) {
                menu.add(0, FLToolbar.menuSaveImageId, 0, R.string.save_image_to_device);
                toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == FLToolbar.menuSaveImageId) {
                            // A synthetic item wrapping only the image URL, as both image and
                            // source URL, is what the image saver receives.
                            FeedItem imageItem = new FeedItem("synthetic-client-unknown-item-type");
                            imageItem.setImage(new Image(null, null, null, activity.imageUrl, null, null, 0, 0, null, null, null, true));
                            imageItem.setSourceURL(activity.imageUrl);
                            ImageSaver.saveImage(activity, imageItem, activity.section);
                            return true;
                        }
                        return false;
                    }
                });
            }
            // The nav-from value is passed to the toolbar only when openedFromSeneca is set.
            String navFrom = activity.openedFromSeneca ? activity.navFrom : null;
            toolbar.setupNavigation(true, !activity.launchedByFlipboard, navFrom);
            if (activity.launchedBySstream && activity.originSection != null) {
                toolbar.setOriginSection(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        }
    }

    /**
     * Callbacks the web view calls to build the toolbar or social bar and the web menu for this
     * screen.
     */
    private WebViewClients.ToolbarCallbacks createToolbarCallbacks(final DetailActivity host) {
        return new WebViewClients.ToolbarCallbacks() {
            @Override
            public void setupToolbar() {
                setupToolbarOrSocialBar(host.webDetailView, host.currentItem2, host);
            }

            @Override
            public void setupMenu() {
                ((FLToolbar) host.findViewById(R.id.toolbar)).setupWebMenu(host.webDetailView, section, "detail");
            }
        };
    }

    DetailView createDetailView(FeedItem item) {
        if (item == null) {
            return null;
        }
        DetailView detailView = null;

        // Access is checked on the given item, so a magazine item without access falls through to
        // the other view kinds.
        MeteringHelper.Result result = MeteringHelper.checkAccess(this, item);

        if (item.getSourceMagazineURL() != null && result != MeteringHelper.Result.NONE) {
            detailView = new FlipmagDetailView(this, item, section != null ? section.getRemoteId() : null);
            // Marks magazine mode, which keeps the flip view in onCreate and selects the
            // orientation and swipe rules.
            flipmagMode = true;
        } else if (item.isImage()) {
            touchEnabled = false;
            ImageDetailView imageDetailView = new ImageDetailView(this, section, item);
            imageDetailView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    // single tap on image detail activity, close again
                    finish();
                }
            });
            detailView = new SimpleDetailView(imageDetailView);
            fadeOnFinish = true;
        } else if (item.isVideo()) {
            VideoDetailView videoDetailView = (VideoDetailView) View.inflate(this, R.layout.detail_item_video, null);
            videoDetailView.setItem(item);
            detailView = new SimpleDetailView(videoDetailView);
        } else if (item.isAMP()) {
            // AMP items use the normal web display
            webDetailView = new WebDetailView(this, item, createToolbarCallbacks(this));
            detailView = new SimpleDetailView(webDetailView);
        } else {
            // Every item that is not a magazine, image or video ends up in a web view, the same as
            // AMP items.
            webDetailView = new WebDetailView(this, item, createToolbarCallbacks(this));
            detailView = new SimpleDetailView(webDetailView);
        }

        // The scroll listener is attached whenever a web view exists on a briefing launch.
        if (openedFromBriefing && webDetailView != null) {
            // Finish activity when scrolled to the bottom 5 times in a row when in web view
            webDetailView.getWebView().scrollListener = new FLWebView.ScrollListener() {
                // Counts consecutive scroll callbacks at the bottom; any callback away from the
                // bottom restarts it, so the fifth in a row closes the screen.
                private int scrollCount = 0;

                @Override
                public void onScroll(int l, int t, boolean isFromScrollTo, boolean isAtBottom) {
                    if (isAtBottom) {
                        scrollCount++;
                        if (scrollCount >= 5) {
                            // t == 0 means the page is also at its top, in which case the screen
                            // slides out downward rather than upward.
                            finishWithTransition(t == 0);
                        }
                    } else {
                        scrollCount = 0;
                    }
                }
            };
        }

        return detailView;
    }

    private void finishWithTransition(boolean dismissUp) {
        // finish runs first so the transition override applies to this exit, with the incoming
        // screen held still.
        finish();
        if (dismissUp) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
        } else {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_top);
        }
    }

    private void insertRelatedItemsPage() {
        // Casts the current flip page, so it needs the magazine view as current page; the related
        // album is loaded through the magazine's page-load observable.
        FlipmagDetailView child = (FlipmagDetailView) flipView2.getCurrentView().getChild();
        FlipboardManager.getInstance().getRelatedItemsService().loadRelated(currentItem2, child.getPageLoadObservable()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.functions.Consumer<FeedItem>() {
            @Override
            public void accept(FeedItem album) {
                List<FeedItem> albumItems = album.getItems();
                final List<FeedItem> stripItems;
                stripItems = new ArrayList<>();
                FlipboardManager.getInstance().getUser();
                // With a cover item the strip takes the cover plus up to 4 posts; without one it
                // takes up to 5 posts.
                FeedItem cover = SectionTitles.findCoverItem(albumItems, 20);
                int count;
                if (cover != null) {
                    stripItems.add(cover);
                    count = 4;
                } else {
                    count = 5;
                }
                for (FeedItem i : albumItems) {
                    // Add up to count items, excluding the cover.
                    if (count <= 0) {
                        break;
                    } else if (i != cover && i.isPost() && !TextUtils.isEmpty(i.getTitle()) && !section.containsItem(i)) {
                        // Only titled posts that are not the cover and not already in this section
                        // are added.
                        stripItems.add(i);
                        count--;
                    }
                }

                // Example: a cover plus two posts gives 3 items and adds the page; no cover and
                // two posts gives 2 items and adds nothing.
                if (stripItems.size() >= 3) {
                    // Add the page only with at least three related items
                    RelatedItemsView related = RelatedItemsView.create(DetailActivity.this, album.getTitle(), stripItems, section, currentItem2, navFrom);
                    flipView2.addPage(related, null);
                    // Prerendering the current magazine page follows adding the related page to
                    // the flip view.
                    View child = flipView2.getCurrentView().getChild();
                    // If we are looking at flipmag, prerender page
                    if (child instanceof FlipmagDetailView) {
                        ((FlipmagDetailView) child).prerender();
                    }
                    // After this, tryInsertAdPage only inserts ads at indices below the
                    // page count, before the related page.
                    adInserted = true;
                }
            }
        }).compose(ActivityLifecycleProvider.bind(this)).subscribe(new ApiSubscriber());
    }

    /**
     * Called from background and main-thread streams; it needs an item and a flip view, rebuilds
     * the ad loader when resetAd is true, otherwise creates one only if none exists.
     */
    void refreshAdForPage(int currentPage, boolean resetAd) {

        if (currentItem2 == null || flipView2 == null) {
            return;
        }

        boolean dimensionsSet = false;
        if (adLoader != null) {
            if (resetAd) {
                // Discard and recreate happen under adLock so a concurrent call never sees the old
                // loader after it was discarded.
                synchronized (adLock) {
                    adLoader.discardAd();
                    adLoader = AdManager2.createForFeedItem(section.getRemoteId(), currentItem2, dimensionsProvider, adCallback);
                }
                dimensionsSet = true;
            }
        } else {
            synchronized (adLock) {
                // Checked again inside the lock so two threads arriving together create only one
                // loader.
                if (adLoader == null) {
                    adLoader = AdManager2.createForFeedItem(section.getRemoteId(), currentItem2, dimensionsProvider, adCallback);
                    dimensionsSet = true;
                }
            }
        }

        if (dimensionsSet) {
            // Only a new loader is reset, starting from this page with the carried
            // pages-since-last-ad count.
            adLoader.reset(currentPage, pagesSinceLastAd, 0, FeedItemHelper.getAdTarget(currentItem2));
        }

        View child = flipView2.getCurrentView().getChild();
        if (child instanceof FlipmagDetailView) {
            FlipmagDetailView fv = (FlipmagDetailView) child;
            int page = fv.getCurrentPage();
            Ad adForCurrentPage = adsByPage.get(page);
            // Reports the current magazine page as landed, like the idle-flip stream does, so the
            // ad manager knows the starting position.
            adLoader.onPageLanded(page, adForCurrentPage, 0, FeedItemHelper.getAdTarget(currentItem2), null);
            pagesSinceLastAd = adLoader.getPagesShown();
        }
    }


    /**
     * Guards creation and replacement of adLoader across the computation and main threads.
     */
    private final Object adLock = new Object();

    private final AdManager2.SizeProvider dimensionsProvider = new AdManager2.SizeProvider() {
        @Override
        public Point getSize() {
            // Returns the flip view's size, or a zero point when there is no flip view.
            Point point = new Point();
            if (flipView2 != null) {
                point.set(flipView2.getWidth(), flipView2.getHeight());
            }
            return point;
        }
    };

    private kotlin.jvm.functions.Function1<AdManager2.AdHolder, Object> adCallback =
            new kotlin.jvm.functions.Function1<AdManager2.AdHolder, Object>() {
                @Override
                public Object invoke(AdManager2.AdHolder adHolder) {
                    // The ad manager calls this when an ad arrives; the insert attempt is posted
                    // instead of run inline, and null is returned as the function's result.
                    AdManager2.log.info("AD_RECEIVED callback with offset %s", adHolder.ad.min_pages_before_shown);
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            tryInsertAdPage();
                        }
                    });
                    return null;
                }
            };
}
