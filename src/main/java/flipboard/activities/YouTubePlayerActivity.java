/*
 * Plays one YouTube video in a player fragment, inside an activity that also knows the section and
 * item from SectionItemActivity. onCreate builds the toolbar, takes the video id from the extras
 * with any query removed, and adds the player fragment to video_container. The fragment's
 * initialization callbacks then store the player, attach the fullscreen and playback listeners,
 * and load the video. A recoverable initialization error shows a dialog whose result comes back
 * through onActivityResult, which initializes the fragment again. finish reports active time to
 * the section bus, and onDestroy releases the player and closes the usage log that onCreate may
 * have opened.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.ActiveTimeEvent;
import flipboard.gui.section.SectionEvents;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ViewTextUtils;
import app.usage.UsageEvents;
import flipboard.util.Logger;
import flipboard.util.YouTubeHelper;

public class YouTubePlayerActivity extends SectionItemActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {
    private static Logger log = YouTubeHelper.log;
    private Dialog errorDialog;
    private YouTubePlayer youTubePlayer;
    private YouTubePlayerSupportFragment playerFragment;
    private String videoId;
    /**
     * onFullscreen writes this flag, and onPlaying reads it to decide whether system UI is hidden
     * or shown.
     */
    boolean fullscreen = false;
    /**
     * Set from the "log_usage" extra. It gates both itemEnter in onCreate and itemViewed in
     * onDestroy, so the two events are logged as a pair.
     */
    private boolean logUsage;

    /**
     * The pointer distance captured when the second finger lands; zero means no pinch is in
     * progress.
     */
    private double lastPinchDistance;
    private double pinchDistance;
    private FLToolbar toolbar;

    private void setupToolbar() {
        toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setupNavigation(true, !launchedByFlipboard, null);
        Menu menu = toolbar.getMenu();
        if (currentItem != null) {
            FeedItem primaryItem = currentItem.getPrimaryItem();
            boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            // The last argument is false when the intent says the item came from the briefing or
            // openedFromSeneca is set, and true otherwise.
            toolbar.setupItemMenu(section, primaryItem, true, true, currentItem, "detail", openedFromBriefing || openedFromSeneca ? false : true);
            super.onCreateOptionsMenu(menu);
        }
    }

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getContentView() {
        // The video container, which hosts the player fragment, serves as this activity's content
        // view.
        return getDelegate().findViewById(R.id.video_container);
    }

    protected void applyExitTransition() {
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {

        // A recoverable error shows the dialog supplied by the YouTube library with request code
        // 1, unless one is already showing. Any other error shows a toast with the result's text.
        if (result.isUserRecoverableError()) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = result.getErrorDialog(YouTubePlayerActivity.this, 1 /* RECOVERY_DIALOG_REQUEST */);
                errorDialog.show();
            }
        } else {
            Toast.makeText(YouTubePlayerActivity.this, String
                    .format(getString(R.string.error_player), result.toString()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean pinchOpen = FlipboardManager.getInstance().isPinchToCloseEnabled();
        if (pinchOpen) {
            int action = ev.getAction();
            // The distance between the first two pointers is refreshed on every event. For
            // example, pointers at (100,100) and (400,500) give dx 300, dy 400 and a distance of
            // 500.
            if (ev.getPointerCount() >= 2) {
                double xd = Math.abs(ev.getX(0) - ev.getX(1));
                double yd = Math.abs(ev.getY(0) - ev.getY(1));
                pinchDistance = Math.sqrt(Math.pow(xd, 2) + Math.pow(yd, 2));
            }

            // The baseline is captured when the second pointer goes down.
            if ((ev.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN) ||
                    (action == MotionEvent.ACTION_POINTER_2_DOWN)) {
                lastPinchDistance = pinchDistance;
            }

            // Closing the fingers again (a pinch) finishes the player
            if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                // The player closes unless the fingers spread more than 10% past the baseline.
                // With a baseline of 500, a final distance of 550 or less closes it and 560 does
                // not.
                if (lastPinchDistance > 0 && pinchDistance <= lastPinchDistance * 1.10) {
                    finish();
                    return true;
                }
                // Reset on every up that did not close, so the next gesture needs a fresh
                // baseline.
                lastPinchDistance = 0;
            }

            // While pinch-to-close is on, multi-touch events are kept from the views, and the
            // player never sees two-finger gestures.
            if (ev.getPointerCount() > 1) {
                return false;
            }
            try {
                // An IllegalArgumentException thrown while dispatching is logged, and the event is
                // reported as unhandled instead of crashing the activity.
                return super.dispatchTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                Logger.main.error(e);
                return false;
            }
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void finish() {
        Intent returnIntent = new Intent();
        // Adds the time since the last resume to the stored total when the activity is currently
        // resumed. For example, 20000 ms stored plus a resume 5000 ms ago reports 25000 ms.
        long totalActiveTimeMs = activeTimeMs;
        if (resumeTime > 0) {
            totalActiveTimeMs += System.currentTimeMillis() - resumeTime;
        }

        Section sec = section;
        if (sec != null) {
            SectionEvents.bus.post(new ActiveTimeEvent(sec.getRemoteId(), totalActiveTimeMs));
        }
        // The caller receives result code 3 with an empty intent.
        setResult(3, returnIntent);
        super.finish();
        // The fade-out transition is set right after super.finish so that it applies to this exit.
        applyExitTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one given to the recovery dialog. Its result dismisses any
        // leftover dialog and starts player initialization again with this activity as the
        // listener.
        if (requestCode == 1) {
            Logger.main.info("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.initialize("YOUR_YOUTUBE_DEVELOPER_KEY", this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("creating YouTubePlayerActivity");

        // With no resolved item and no extras there is nothing to show, so the activity closes
        // before any layout is set.
        if (currentItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }

        setBottomSheetEnabled(true);
        setContentView(R.layout.youtube_player);

        toolbar = findViewById(R.id.toolbar);
        setupToolbar();

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("youtube_video_id")) {
            videoId = extras.getString("youtube_video_id");
        }
        if (videoId != null) {
            // Drops everything from the first '?', so "abc123?t=30" becomes "abc123".
            int index = videoId.indexOf('?');
            if (index >= 0) {
                videoId = videoId.substring(0, index);
            }
        }
        if (videoId == null && currentItem == null) {
            // Nothing to play: no player fragment is added.
            finish();
            return;
        }

        if (playerFragment == null) {
            playerFragment = YouTubeHelper.createPlayerFragment(this);
        }
        if (extras != null) {
            String sourceRefersTo = extras.getString("flipboard_nav_from");
            logUsage = extras.getBoolean("log_usage", false);

            if (logUsage) {
                if (currentItem != null) {
                    UsageEvents.itemEnter(currentItem, section, sourceRefersTo, null);
                }
            }
        }

        // The fragment goes into video_container, the same view getContentView returns.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.video_container, playerFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy and cleared, so later checks treat it as
        // gone.
        if (youTubePlayer != null) {
            youTubePlayer.release();
            youTubePlayer = null;
        }
        if (logUsage) {
            if (currentItem != null) {
                // Paired with itemEnter from onCreate; both run only when logUsage is set and an
                // item exists.
                UsageEvents.itemViewed(currentItem, section, false, 1, 1,
                    activeTimeMs, null, null);
            }
        }
        super.onDestroy();
    }

    /**
     * Because super is not called, the framework's fragment and view state is not saved either, so
     * a recreated activity has no restored player fragment and onCreate adds a new one.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state
    }

    @Override
    protected void onPause() {
        try {
            // A playing video is paused when the screen goes to the background.
            if (youTubePlayer != null && youTubePlayer.isPlaying()) {
                youTubePlayer.pause();
            }
        } catch (IllegalStateException e) {
            Logger.main.error(e);
        }
        super.onPause();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        this.youTubePlayer = player;
        player.addFullscreenControlFlag(8);
        player.addFullscreenControlFlag(4);
        player.setOnFullscreenListener(this);
        YouTubePlayer.PlaybackEventListener playbackListener = new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPaused() {

            }

            @Override
            public void onPlaying() {
                // Each time playback starts, the system UI is set again to match the current
                // fullscreen mode.
                if (fullscreen) {
                    ViewTextUtils.hideSystemUi(YouTubePlayerActivity.this);
                } else {
                    ViewTextUtils.showSystemUi(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onBuffering(boolean isBuffering) {

            }

            @Override
            public void onSeekTo(int newPositionMillis) {

            }
        };

        player.setPlaybackEventListener(playbackListener);
        // A restored player keeps its own video and position; loadVideo runs only on a fresh
        // initialization.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // The flag is stored first so that a later onPlaying follows the same mode. Entering
        // fullscreen hides the toolbar before the system UI, and leaving it shows them in the
        // reverse order.
        fullscreen = isFullscreen;
        if (isFullscreen) {
            hideToolbar();
            ViewTextUtils.hideSystemUi(this);
        } else {
            ViewTextUtils.showSystemUi(this);
            showToolbar();
        }
    }

    @Override
    public String getScreenName() {
        return "item_youtube";
    }
}
