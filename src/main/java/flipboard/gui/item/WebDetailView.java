/*
 * Hosts a web view that shows a page in a detail screen, together with a phone toolbar and either
 * a progress bar or a loading indicator. Both constructors inflate the tablet or phone layout and
 * set up the toolbar. The item constructor also wires the detail toolbar and loads the item's AMP
 * or source URL, unless the item is a status or has no URL. A WebViewClients subclass shows and
 * hides the indicator on page start, finish and error, records the current URL, and stores the
 * history index that goBack uses to detect a return to the first page. Loading stops when the view
 * is detached.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.ProgressWebChromeClient;
import flipboard.model.FeedItem;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.FlipboardManager;
import flipboard.util.AccountUtil;
import flipboard.util.Logger;
import flipboard.util.WebViewClients;

public class WebDetailView extends FrameLayout {
    /**
     * Used to post the indicator runnables and to check whether a back press should be ignored.
     */
    final FlipboardManager service = FlipboardManager.getInstance();
    /**
     * Null when built with the first constructor; setupWebView then passes null to both clients.
     */
    private final FeedItem feedItem;
    ProgressBar progressBar;
    private FLWebView webView;
    private String currentUrl;
    private long lastBackTime;
    private View loadingIndicator;
    private WebViewClients.ToolbarCallbacks listener;
    private FLToolbar toolbar;
    /**
     * Replaced by the client through setHistoryStartIndex; goBack compares the history size
     * against this value plus one.
     */
    private int startHistoryIndex = 1;

    private static final Logger LOG = Logger.create("webdetailview");
    /**
     * Read once, when the class loads, to pick the layout and the toolbar; the indicator methods
     * ask the manager again on each call.
     */
    private static final boolean isTablet = FlipboardManager.getInstance().isTablet();

    public WebDetailView(Activity activity, WebViewClients.ToolbarCallbacks listener) {
        super(activity);

        // No URL is loaded here; callers load content through loadUrlWithViewport or loadHtml.
        feedItem = null;
        this.listener = listener;
        int layoutId = getLayoutId();
        inflate(getContext(), layoutId, this);
        setupToolbar();
        setupWebView();
    }

    public WebDetailView(final DetailActivity activity, FeedItem feedItem, WebViewClients.ToolbarCallbacks listener) {
        super(activity);

        this.feedItem = feedItem;
        this.listener = listener;
        int layoutId = getLayoutId();
        inflate(getContext(), layoutId, this);
        setupToolbar();
        DetailActivity.setupToolbarOrSocialBar(this, feedItem, activity);

        String url = null;
        if (feedItem.isAMP()) {
            url = feedItem.getSourceAMPURL();
        } else {
            url = feedItem.getSourceURL();
        }
        // For status items, or when there is no URL, the web view is never set up and webView
        // stays null, which onDetachedFromWindow and goBack check for.
        if (!feedItem.isStatus() && url != null) {
            setupWebView();
            loadUrl(url);
        }
    }

    private void loadUrl(String url) {
        LOG.debug("load url in webdetailView %s", url);
        // Recorded before loading so getCurrentUrl has a value straight away; onPageFinished later
        // replaces it with the URL that actually finished, such as after a redirect.
        currentUrl = url;
        webView.loadUrl(url);
    }

    private void setupToolbar() {
        // On tablets the toolbar field stays null.
        if(!isTablet) {
            toolbar = findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void setupWebView() {
        Activity activity = (Activity) getContext();
        webView = findViewById(R.id.web_preview);
        WebSettings settings = webView.getSettings();
        // Zoom works by gesture without on-screen controls, and the wide viewport with overview
        // mode fits the page's width to the view.
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        loadingIndicator = findViewById(R.id.loading_indicator_with_text);
        progressBar = findViewById(R.id.web_loading_progress);

        // A chrome client is attached only when the layout contains a progress bar.
        if (progressBar != null) {
            webView.setWebChromeClient(new ProgressWebChromeClient(feedItem) {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // A value of 100 is turned into 0, so the bar empties when loading completes;
                    // 40, for example, animates the bar to 40 over 200 ms.
                    if (progress == 100) {
                        progress = 0;
                    }
                    ObjectAnimator progressAnimation = ObjectAnimator.ofInt(progressBar, "progress", progress);
                    progressAnimation.setDuration(200);
                    progressAnimation.setInterpolator(new LinearInterpolator());
                    progressAnimation.start();
                }
            });
        }

        WebViewClients client = new WebViewClients(activity, feedItem) {
            @Override
            public void finishActivity() {
                activity.finish();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("page started %s", url);
                super.onPageStarted(view, url, favicon);
                showLoadingIndicator();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("page finished %s", url);
                currentUrl = url;
                super.onPageFinished(view, url);
                hideLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log.debug("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoadingIndicator();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                log.debug("load resource %s", url);
                super.onLoadResource(view, url);
            }

            @Override
            public void setHistoryStartIndex(int i) {
                // Kept in the view's field so goBack can read it.
                startHistoryIndex = i;
            }
        };
        // The listener may be null, and goBack also checks for that before calling
        // onBackToFirstPage.
        if (listener != null) {
            client.setToolbarCallbacks(listener);
        }
        webView.setWebViewClient(client);

        if (feedItem != null) {
            ValidItem<FeedItem> validItem = ValidItemConverterKt.toValidItem(feedItem, false);
            // Only a clickable form of the item is handed to the web view.
            if (validItem instanceof ValidClickableItem) {
                webView.clickableItem = (ValidClickableItem) validItem;
            }
        }
    }

    private int getLayoutId() {
        return isTablet ? R.layout.detail_item_web_tablet : R.layout.detail_item_web;
    }

    void showLoadingIndicator() {
        AccountUtil.checkMainThread("WebDetailView:showLoadingIndicator");
        View view = null;
        // Tablets fade in the text loading indicator and phones the progress bar, and only when it
        // is not already visible, so repeated page starts do not restart the animation.
        if (FlipboardManager.getInstance().isTablet()) {
            view = loadingIndicator;
        } else {
            view = progressBar;
        }
        if (view != null && view.getVisibility() != VISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            view.setVisibility(VISIBLE);
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public FLWebView getWebView() {
        return webView;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    public void loadUrlWithViewport(String url, boolean viewport) {
        // These settings persist for every later load in this view.
        webView.getSettings().setUseWideViewPort(viewport);
        webView.getSettings().setLoadWithOverviewMode(viewport);
        loadUrl(url);
    }

    void hideLoadingIndicator() {
        // The work is posted through the manager, and the progress bar is only reset to zero,
        // never hidden.
        service.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(0);
                }
                if (FlipboardManager.getInstance().isTablet() && loadingIndicator != null && loadingIndicator.getVisibility() == VISIBLE) {
                    Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    loadingIndicator.startAnimation(fadeOutAnimation);
                    int duration = (int) fadeOutAnimation.getDuration();
                    // GONE is applied after the fade-out's own duration, so the animation is not
                    // cut short.
                    service.postDelayed(duration, new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicator.setVisibility(GONE);
                        }
                    });
                }
            }
        });
    }

    public void loadHtml(String html) {
        // Loading raw HTML does not update currentUrl.
        webView.loadData(html, "text/html", "utf-8");
    }

    public boolean goBack() {
        // Returns true only when it navigated back; pressing within 400 ms of the last accepted
        // press, or while the manager is busy, returns false. For example, presses at 1000 and
        // 1300 ms: the second returns false.
        final long now = SystemClock.uptimeMillis();
        // Ignore back presses that follow each other too quickly
        if (!service.isBusy() && now - lastBackTime >= 400) {
            lastBackTime = now;
            if (webView != null && webView.canGoBack()) {
                // With the default index 1, a history of 2 entries means this step lands on the
                // first page, so the listener is told before navigating.
                if (webView.copyBackForwardList().getSize() == startHistoryIndex + 1 && listener != null) {
                    listener.onBackToFirstPage();
                }

                webView.goBack();
                return true;
            }
        }
        return false;
    }
}
