/*
 * Lets the user type a URL or search text, browse the result in a WebView, and flip the current
 * page with a caption into a magazine. The magazine is chosen by the "remoteId" extra. navigateTo
 * turns the text into a loadable URL, shows the progress bar, fades in the caption area and
 * enables the post button. The web client hides the progress bar when a page finishes and writes
 * the final URL back into the address field. The post button sends the WebView's current URL
 * rather than the typed text.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import okhttp3.HttpUrl;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.ProgressWebChromeClient;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolkit.ContextResourcesKt;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;
import flipboard.util.WebViewClients;

import java.util.regex.Matcher;

public class WebViewActivity extends FlipboardActivity {
    FLEditText searchEditText;
    FLWebView webView;
    ProgressBar loadingProgress;
    private FLTextView postButton;
    LinearLayout captionLayout;
    private FLEditText captionEditText;
    private Magazine magazine;

    /**
     * The post button becomes usable only through navigateTo, so nothing can be posted before a
     * first page is requested.
     */
    private void enablePostButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(R.drawable.follow_button);
        postButton.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new ProgressWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(loadingProgress.getVisibility()!=View.VISIBLE) {
                    loadingProgress.setVisibility(View.VISIBLE);
                }
                // WebChromeClient reports progress from 0 to 100, and it is scaled by 100 here, so
                // 45 percent reaches the bar as 4500.
                loadingProgress.setProgress(newProgress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClients(WebViewActivity.this, null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingProgress.setVisibility(View.INVISIBLE);
                // The caption fade runs only if the caption is hidden, so later page loads do not
                // restart the animation.
                if (captionLayout.getVisibility() != View.VISIBLE) {
                    WebViewActivity.this.showCaptionLayout();
                }
                // The WebView's URL can differ from what was typed, for example after a redirect,
                // so the field is updated to the page actually shown.
                searchEditText.setText(webView.getUrl());
            }
        });
    }

    /**
     * Flips the current page URL and caption into the magazine.
     * It is called from the post button.
     */
    public void postToMagazine() {
        String comment = captionEditText.getText().toString();
        // Posts the page the WebView is on now, which may be a link followed after navigation, not
        // the text in the search field.
        SocialActions.flipIntoMagazine(WebViewActivity.this, magazine, webView.getUrl(), comment);
    }

    void showCaptionLayout() {
        // Alpha is set to zero before the view becomes visible, so the fade starts from
        // transparent instead of flashing the full caption for a frame.
        captionLayout.setAlpha(0.0f);
        captionLayout.setVisibility(View.VISIBLE);
        ViewPropertyAnimatorCompat captionAnimator = ViewCompat.animate(captionLayout);
        captionAnimator.alpha(1f);
        captionAnimator.setStartDelay(100);
        captionAnimator.setDuration(300);
        captionAnimator.setInterpolator(new DecelerateInterpolator());
        // withLayer renders the view on a hardware layer for the length of the fade.
        captionAnimator.withLayer();
        captionAnimator.start();
    }

    void navigateTo(String url) {
        Matcher matcher = Patterns.WEB_URL.matcher(url);
        // The whole input must be one URL match: "example.com" passes, but "see example.com" only
        // finds "example.com" inside it, so it falls through to a search.
        if (matcher.find() && matcher.group().equals(url)) {
            if (!url.contains("://")) {
                url = "http://" + url;
            }
        } else {
            // Anything that is not a URL becomes a web search
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
            urlBuilder.scheme("https");
            urlBuilder.host("www.google.com");
            urlBuilder.addPathSegment("search");
            urlBuilder.addQueryParameter("q", url);
            url = urlBuilder.build().toString();
        }
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        loadingProgress.setVisibility(View.VISIBLE);
        // The address field shows the normalized URL, including any added scheme or the built
        // search URL.
        searchEditText.setText(url);
        showCaptionLayout();
        enablePostButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        searchEditText = findViewById(R.id.search_edit_text);
        FLToolbar toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.choose_link_web_view);
        loadingProgress = findViewById(R.id.web_loading_progress);
        postButton = findViewById(R.id.link_post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postToMagazine();
            }
        });

        captionLayout = findViewById(R.id.caption_layout);
        captionEditText = findViewById(R.id.caption_text);

        ImageView accountAvatar = findViewById(R.id.account_avatar);
        TriangleView arrow = findViewById(R.id.triangle);

        setSupportActionBar(toolbar);

        String remoteId = getIntent().getStringExtra("remoteId");
        // This magazine is the target for postToMagazine.
        magazine = FlipboardManager.getInstance().getUser().getMagazine(remoteId);

        configureWebView();

        searchEditText.setHintTextColor(Color.BLACK);
        arrow.setColor(ContextCompat.getColor(WebViewActivity.this, R.color.gray_90));

        // The avatar is loaded only when the user has a "flipboard" account; otherwise the view
        // keeps whatever the layout gives it.
        Account account = FlipboardManager.getInstance().getUser().getAccount("flipboard");
        if (account != null) {
            ImageLoader.RequestBuilder builder = ImageLoader.with(this);
            builder.circleCrop();
            ImageLoader.LoadRequest request = builder.load(account.getIcon());
            request.placeholder(R.drawable.avatar_default);
            request.into(accountAvatar);
        }

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Both the down and the up events of Enter reach this branch; only the down event
                // with text navigates.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String path = searchEditText.getText().toString();
                    if (path.length() != 0 && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        WebViewActivity.this.navigateTo(path);
                        ContextResourcesKt.hideKeyboard(WebViewActivity.this);
                    }
                    // Returning true consumes every Enter event, including one on an empty field,
                    // so no other handler acts on it.
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public String getScreenName() {
        return "flip_compose_web_view";
    }
}
