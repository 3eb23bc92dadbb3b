/*
 * Plays one video full screen from a URL passed in the launching intent, and records usage and ad
 * metrics when the video belongs to a feed item. onCreate reads the intent extras and resolves the
 * section, feed item, VAST data and ad. onStart calls startPlayback, and setupPlayer builds the
 * layout, VideoPlayer, PlaybackControls, optional VAST label and viewability session. MediaPlayer
 * callbacks then size the view, start playback and end the activity. Fields such as
 * completionPercent, firedImpressions, usageReported and playbackStartTime carry state between
 * these callbacks and reportPlayback and finish, which hands the last position, a completed flag
 * and the impression flags back to the caller with result code 3.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import app.adsession.AdMetricsHelper;
import app.adsession.PlaybackControls;
import app.adsession.VideoAdSession;
import flipboard.app.R;
import app.rx.ActivityLifecycleProvider;
import app.usage.UsageEvents;
import flipboard.gui.FLTextView;
import flipboard.gui.VideoPlayer;
import flipboard.gui.board.AdPlaybackTracker;
import flipboard.gui.dialog.LoadingOverlay;
import flipboard.gui.section.ActiveTimeEvent;
import flipboard.gui.section.SectionEvents;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.AdManager2;
import flipboard.service.FeedItemHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ViewTextUtils;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger;
import io.reactivex.functions.Consumer;

public class VideoActivity extends FlipboardActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Logger tagged "video", used for error reports such as a missing URL or a failed player
     * setup.
     */
    private static final Logger LOG = Logger.create("video");
    /**
     * Read from the "video_url" extra. When it is null, onCreate requests finish and
     * onAttachedToWindow skips the network subscription.
     */
    private String videoUrl;
    /**
     * Only the value "type_h264" lets reportPlayback submit a playback usage event.
     */
    private String videoType;
    /**
     * Assigned only in setupPlayer, so it stays null until onStart has run.
     */
    VideoPlayer videoPlayer;
    PlaybackControls playbackControls;
    //track when playback started so we can calculate length of time in video
    private long playbackStartTime;
    //track if usage event has already been reported
    private boolean usageReported;

    //id of section to log usage cross-section related events
    private String sectionId;

    //true if the video is meant to be with portrait orientation
    private boolean isPortrait;

    //position to resume
    private int resumePosition;

    /**
     * Inflated only for VAST feed items; updateVastVisibility shows it in portrait and removes it
     * from the layout otherwise.
     */
    private View vastLabelView;

    /**
     * Video dimensions set in onPrepared and onVideoSizeChanged and passed to
     * VideoPlayer.adjustSize together with the display orientation.
     */
    private int videoWidth;
    private int videoHeight;
    //Flag to know if the player layout is ready
    private boolean layoutReady;

    //Track completion percent for UsageTracking
    private int completionPercent = -1;
    /**
     * Usage fields read from the "article_url", "flipboard_nav_from" and "log_usage" extras in
     * onCreate.
     */
    private String articleUrl;
    private String navFrom;
    private boolean logUsage;

    /**
     * Found by sectionId on the current user, or created and added to the user when no such
     * section exists.
     */
    private Section section;
    /**
     * Its focus-change callback is empty. The same instance is kept so onPause and onCompletion
     * can pass it to abandonAudioFocus.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Set in onPrepared. While it is zero, reportPlayback records 0% instead of dividing by it.
     */
    private int durationMs = 0;

    /**
     * Parcelable extra "impressionValues". When it is null, the playback-duration and resume
     * metrics are skipped.
     */
    private AdMetricValues impressionValues;

    /**
     * Five flags passed to AdPlaybackTracker.trackProgress on each progress update and returned to
     * the caller in finish. onCreate replaces the array with the caller's "video_fired_imp" array
     * when one is supplied.
     */
    private boolean[] firedImpressions = new boolean[5];
    /**
     * Set at the end of onPrepared. finish logs the watched-time metric only after this is true.
     */
    private boolean playbackPrepared = false;
    /**
     * Shown in setupPlayer, then dismissed and nulled once nonzero video dimensions arrive, so it
     * is dismissed at most once.
     */
    private LoadingOverlay loadingOverlay;
    private FeedItem feedItem;
    /**
     * VAST data and ad taken from the resolved feed item. Both stay null when no feed item is
     * found.
     */
    private Vast vast = null;
    private Ad ad = null;
    /**
     * Forwarded to every ad metric call; read from the "opened_from_briefing" extra with false as
     * the default.
     */
    private boolean openedFromBriefing = false;
    /**
     * Created only when the ad carries vendor verification scripts. finish ends the session and
     * clears the field.
     */
    private VideoAdSession viewabilitySession = null;

    /**
     * Reports playback before finishing so the usage event uses the current position and
     * completion. The usageReported guard keeps this to one event even when other paths also
     * report.
     */
    private void dismiss() {
        FlipboardActivity.usageLog.info("VideoActivity dismiss");
        reportPlayback();
        finish();
    }

    /**
     * Derives orientation from the display size rather than from the configuration. For example,
     * 1080x1920 gives portrait and 1920x1080 gives landscape. Equal sides give ORIENTATION_SQUARE.
     */
    private int currentOrientation() {
        int orientation;
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        if (size.x == size.y) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else if (size.x < size.y) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    /**
     * Lets the user's rotation setting apply; setupPlayer later replaces this with a sensor
     * portrait or sensor landscape request.
     */
    @Override
    public void applyOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Submits at most one playback event per prepared playback, because onPrepared resets
     * usageReported. A completionPercent of -1 means neither completion nor error has set it, so
     * it is computed from the position. For example, 15000 ms into a 60000 ms video gives 1500000
     * / 60000 = 25 with integer division.
     */
    void reportPlayback() {
        if ("type_h264".equals(videoType) && !usageReported) {
            usageReported = true;
            // Wall-clock time since onPrepared, so time spent paused is included.
            long timeSpentMs = System.currentTimeMillis() - playbackStartTime;

            if (completionPercent == -1) {
                completionPercent = durationMs == 0 ? 0 : (videoPlayer.getCurrentPosition() * 100) / durationMs;
            }

            UsageEvent playbackEvent = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
            playbackEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.url, articleUrl)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.success, completionPercent)
                    .set(UsageEvent.CommonEventData.time_spent, timeSpentMs);
            // Server properties and partner id are added only when the feed item was resolved in
            // onCreate.
            if (feedItem != null) {
                playbackEvent.set(UsageEvent.CommonEventData.server_properties, feedItem.findAdditionalUsage())
                        .set(UsageEvent.CommonEventData.item_partner_id, feedItem.getArticlePartnerID());
            }
            playbackEvent.submit();
        }
    }

    /**
     * Logs the watched-time ad metric, posts the active time for the section, ends the viewability
     * session and returns the result to the caller. activeTimeMs and resumeTime are inherited
     * fields. When resumeTime is positive, the time since the last resume is added, so the current
     * foreground stretch is counted.
     */
    @Override
    public void finish() {
        if (playbackPrepared && impressionValues != null) {
            long playbackDuration = videoPlayer.getTotalWatchedTime();
            AdManager2.logAdMetricAt(impressionValues.getPlayback_duration(), playbackDuration, null, false, null, openedFromBriefing);
        }
        Intent data = new Intent();
        long userIntentionalActiveTimeMs = activeTimeMs;
        if (resumeTime > 0) {
            userIntentionalActiveTimeMs += System.currentTimeMillis() - resumeTime;
        }
        if (section != null) {
            SectionEvents.bus.post(new ActiveTimeEvent(section.getRemoteId(), userIntentionalActiveTimeMs));
        }
        // Return last play position to the caller
        if (videoPlayer != null) {
            // The caller receives the last position under "vast_seek_to", the same key setupPlayer
            // reads to seek. This lets a later launch continue from this position.
            data.putExtra("vast_seek_to", videoPlayer.getCurrentPosition());
            data.putExtra("result_data_playback_completed", completionPercent == 100);
        }

        if (viewabilitySession != null)
            viewabilitySession.finishSession();

        // Cleared so that a repeated finish does not end the session a second time.
        viewabilitySession = null;

        data.putExtra("video_fired_imp", firedImpressions);
        setResult(3, data);
        super.finish();

        // Called after super.finish so the closing transition fades the video out.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Subscribes to network state only when there is a URL. distinctUntilChanged passes
        // changes only, and the bind ties the subscription to this activity's lifecycle. When the
        // network becomes available and nothing has played yet, setupPlayer rebuilds the whole
        // layout; otherwise the existing player resumes.
        if (videoUrl != null) {
            // try to playback on every network connect event
            FlipboardManager.getInstance().getNetworkManager().observeState()
                    .distinctUntilChanged()
                    .compose(ActivityLifecycleProvider.<NetworkState>bind(this))
                    .subscribe(new Consumer<NetworkState>() {
                @Override
                public void accept(NetworkState networkState) {
                    if (networkState instanceof NetworkAvailable) {
                        if (videoPlayer.getCurrentPosition() <= 0) {
                            startPlayback(Uri.parse(videoUrl));
                        } else {
                            videoPlayer.start();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Logs the collapse ad metric and collapses the viewability session before reporting
        // playback. super.onBackPressed then ends the activity.
        FlipboardActivity.usageLog.info("VideoActivity onPause");
        if (feedItem != null && feedItem.getMetricValues() != null)
            AdManager2.logAdMetric(feedItem.getMetricValues().getCollapse(), ad, true, openedFromBriefing);

        if (viewabilitySession != null)
            viewabilitySession.collapse();

        reportPlayback();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while the manager is busy. Controls are shown only while the activity
        // is resumed and not finishing.
        if (flipboardManager.isBusy()) {
            return;
        }
        if (playbackControls != null && resumed && !isFinishing()) {
            playbackControls.show();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Releases audio focus, then sends a final progress update at 100 with the media duration
        // so the remaining tracking events and impression flags can fire.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        AdPlaybackTracker.trackProgress(feedItem, 100, impressionValues, viewabilitySession, mediaPlayer.getDuration(), this, AdMetricsHelper.getTrackingEvents(vast), firedImpressions,true, openedFromBriefing);
        // Set before dismiss so reportPlayback skips the position-based estimate and finish
        // returns "result_data_playback_completed" as true.
        completionPercent = 100;
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The content view is laid out again for the new configuration. Resizing is skipped when
        // setupPlayer has not created a player yet.
        View contentView = getContentView();
        if (contentView != null) {
            contentView.requestLayout();
            contentView.invalidate();
        }

        if (videoPlayer == null) {
            return;
        }

        int orientation = currentOrientation();
        videoPlayer.adjustSize(videoWidth, videoHeight, orientation);
        updateVastVisibility(orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate and any content view, because window features cannot be
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Inherited flag; it is turned off before any content is set up.
        touchEnabled = false;

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        videoUrl = intent.getStringExtra("video_url");
        videoType = intent.getStringExtra("video_type");
        isPortrait = intent.getBooleanExtra("extra_is_portrait", false);
        resumePosition = intent.getIntExtra("vast_resume_position", -1);
        sectionId = intent.getStringExtra("extra_section_id");
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing);

        // Get section.
        if (sectionId != null) {
            // A newly created section is added to the user so later lookups by this id find it.
            section = FlipboardManager.getInstance().getUser().findSectionById(sectionId);
            if (section == null) {
                section = new Section(sectionId, null, null, null, null, false);
                flipboardManager.getUser().addSection(section);
            }
        }

        // finish only requests the end of the activity; the rest of onCreate still runs.
        if (videoUrl == null) {
            LOG.error("No URL given");
            finish();
        }

        String feedItemId = intent.getStringExtra("feed_item_id");
        // The feed item can be resolved only when both an id and a section are available.
        // FeedItemHelper.resolve is applied to whatever item the section returns.
        if (feedItemId != null && section != null) {
            feedItem = section.findItemById(feedItemId);
            feedItem = FeedItemHelper.resolve(feedItem);
        }
        if (feedItem != null) {
            vast = feedItem.getVAST();
            ad = feedItem.getFlintAd();
        }

        impressionValues = intent.getParcelableExtra("impressionValues");
        firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");

        // Falls back to a fresh array of five false flags when the caller sent none.
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }


        // Get usage data.
        articleUrl = intent.getStringExtra("article_url");
        navFrom = intent.getStringExtra("flipboard_nav_from");
        logUsage = intent.getBooleanExtra("log_usage", false);
        // The itemEnter event pairs with the itemViewed event in onDestroy. Both require logUsage
        // and a resolved feed item.
        if (logUsage && feedItem != null)
            UsageEvents.itemEnter(feedItem, section, navFrom,  null);
    }

    @Override
    public void onDestroy() {
        // Hides controls that are still on screen before the activity is destroyed.
        if (playbackControls != null && playbackControls.isShowing()) {
            playbackControls.hide();
        }
        // videoPlayer is only assigned in setupPlayer, so it is null when onStart never ran or
        // setupPlayer failed early; nothing was watched then.
        usageLog.info("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", videoPlayer != null ? videoPlayer.getTotalWatchedTime() : 0);
        // activeTimeMs is in milliseconds, so it is divided by 1000.0 to log seconds with
        // fractions.
        usageLog.info("VideoActivity activeTime: %s seconds", (double)activeTimeMs/1000);
        usageLog.info("VideoActivity: now-lastActivityTime (sec): %s ", (System.currentTimeMillis() - resumeTime)/1000.0d);
        if (logUsage) {
            if (feedItem != null) {
                // Reports the item view with the player's total watched time, or 0 when no player
                // was built.
                UsageEvents.itemViewed(feedItem, section, false, 1, 1, videoPlayer != null ? videoPlayer.getTotalWatchedTime() : 0, null, null);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LOG.error("Error playing video ad: %d, %d", what, extra);
        // Setting 0 before dismiss stops reportPlayback from estimating completion from the
        // current position.
        completionPercent = 0;
        dismiss();
        // The error is handled here, so MediaPlayer does not go on to report a completed video.
        return true;
    }

    @Override
    protected void onPause() {
        FlipboardActivity.usageLog.info("VideoActivity onPause");
        // Audio focus is released right away.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        // The pause runs in a Runnable posted to the manager, so it happens after onPause returns.
        // Playback is reported only when the player was still playing at that moment.
        flipboardManager.post(new Runnable() {
            @Override
            public void run() {
                if (videoPlayer != null && videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    reportPlayback();
                }
            }
        });

        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Size and duration are stored before the null check, so they are kept even when no player
        // view exists.
        videoHeight = mediaPlayer.getVideoHeight();
        videoWidth = mediaPlayer.getVideoWidth();
        durationMs = mediaPlayer.getDuration();
        // Later size changes are routed to onVideoSizeChanged, and the screen stays on during
        // playback.
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);

        if (videoPlayer == null) {
            return;
        }

        int orientation = currentOrientation();
        videoPlayer.adjustSize(videoWidth, videoHeight, orientation);
        updateVastVisibility(orientation);
        playbackControls.setEnabled(true);
        // Resetting the guard and the start time lets each prepared playback report once, with
        // time measured from this point.
        usageReported = false;
        playbackStartTime = System.currentTimeMillis();
        videoPlayer.start();
        playbackControls.show();

        // The overlay stays up while either dimension is zero, and onVideoSizeChanged dismisses it
        // once real dimensions arrive.
        if (this.videoHeight > 0 && videoWidth > 0 && loadingOverlay != null) {
            loadingOverlay.dismiss();
            loadingOverlay = null;
        }

        playbackPrepared = true;
    }

    /**
     * True only until the first onResume. On any later resume, a layout that setupPlayer never
     * completed makes the activity finish.
     */
    private boolean firstResume = true;
    @Override
    protected void onResume() {
        FlipboardActivity.usageLog.info("VideoActivity onResume");
        super.onResume();

        if (!firstResume && !layoutReady) {
            finish();
        }
        firstResume = false;

        // Full screen is applied on every resume, clearing any flag that forces the window out of
        // full screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is saved and playback paused only when the player reports a positive
        // duration, meaning media is loaded.
        if (videoPlayer != null && videoPlayer.getDuration() > 0) {
            resumePosition = videoPlayer.getCurrentPosition();
            videoPlayer.pause();
            outState.putInt("vast_resume_position", resumePosition);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        FlipboardActivity.usageLog.info("VideoActivity onStart");
        // Each start rebuilds the player through startPlayback. Returning from another screen
        // therefore recreates the layout and seeks to resumePosition, which the call-to-action
        // click stores.
        super.onStart();
        // Launch the video player.
        startPlayback(Uri.parse(videoUrl));
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Uses the reported size, dismisses the loading overlay once both sides are nonzero, and
        // resizes the view for the current display orientation.
        videoHeight = height;
        videoWidth = width;
        if (videoHeight > 0 && videoWidth > 0 && loadingOverlay != null) {
            loadingOverlay.dismiss();
            loadingOverlay = null;
        }

        int orientation = currentOrientation();
        videoPlayer.adjustSize(videoWidth, videoHeight, orientation);
        updateVastVisibility(orientation);
    }

    private void setupPlayer(Uri uri) {
        // set the orientation to what the video prefers
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        loadingOverlay = new LoadingOverlay();
        loadingOverlay.show(this, "loading");

        try {
            // Sets a new content view on every call, replacing any layout from an earlier call.
            setContentView(R.layout.video_landscape);
            RelativeLayout relativeLayout = findViewById(R.id.video_landscape_layout);
            relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.true_black));
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // Taps toggle the controls only while the activity is resumed and not finishing. Each
            // progress update goes to AdPlaybackTracker with the shared impression flags.
            videoPlayer = new VideoPlayer(this, new VideoPlayer.TapListener() {
                    @Override
                    public void onTap() {
                        if (!resumed || isFinishing()) {
                            return;
                        }
                        if (playbackControls.isShowing()) {
                            playbackControls.hide();
                        } else {
                            playbackControls.show();
                        }
                    }
                }, new VideoPlayer.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        AdPlaybackTracker.trackProgress(feedItem, progress, impressionValues, viewabilitySession, videoPlayer.getDuration(), VideoActivity.this, AdMetricsHelper.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
                    }
                });
                relativeLayout.addView(videoPlayer, videoParams);
                videoPlayer.setOnCompletionListener(this);
                videoPlayer.setOnErrorListener(this);
                videoPlayer.setOnPreparedListener(this);
                videoPlayer.setOnClickListener(this);
                // A generated id lets the controls and the VAST label be positioned relative to
                // the player through RelativeLayout rules.
                videoPlayer.setId(View.generateViewId());

            // Callbacks from the controls go to the player and log the matching ad metrics. pause
            // also pauses the viewability session and tracks the pause, and start resumes it and
            // logs the resume metric when impressionValues is present.
            playbackControls = new PlaybackControls(this, new PlaybackControls.PlaybackCallbacks() {
                @Override
                public void onInteraction() {
                    AdPlaybackTracker.trackInteraction(impressionValues, ad, openedFromBriefing);
                }

                @Override
                public int getBufferPercentage() {
                    return videoPlayer.getBufferPercentage();
                }

                @Override
                public int getCurrentPosition() {
                    return videoPlayer.getCurrentPosition();
                }

                @Override
                public int getDuration() {
                    return videoPlayer.getDuration();
                }

                @Override
                public boolean isPlaying() {
                    return videoPlayer.isPlaying();
                }

                @Override
                public void pause() {
                    videoPlayer.pause();

                    if (viewabilitySession != null)
                        viewabilitySession.pause();

                    AdPlaybackTracker.trackPause(impressionValues, ad, AdMetricsHelper.getTrackingEvents(vast), openedFromBriefing);
                }

                @Override
                public void seekTo(int position) {
                    videoPlayer.seekTo(position);
                }

                @Override
                public void start() {
                    videoPlayer.start();

                    if (viewabilitySession != null)
                        viewabilitySession.resume();

                    if (impressionValues != null) {
                        AdManager2.logAdMetric(impressionValues.getResume(), ad, true, openedFromBriefing);
                    }
                }
            });
            playbackControls.setup();
            RelativeLayout.LayoutParams controlsParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            controlsParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());
            controlsParams.addRule(RelativeLayout.ALIGN_START, videoPlayer.getId());
            controlsParams.addRule(RelativeLayout.ALIGN_END, videoPlayer.getId());
            relativeLayout.addView(playbackControls, controlsParams);

            videoPlayer.setVideoURI(uri);
            Intent intent = getIntent();
            int sendSeekTo = -1;
            if (intent != null) {
                sendSeekTo = intent.getIntExtra("vast_seek_to", -1);
            }
            // resumePosition wins whenever it is 0 or more, even 0. Otherwise the "vast_seek_to"
            // extra is used only when it is above 0. For example, with -1 and 12000, playback
            // seeks to 12000 ms.
            if (resumePosition >= 0) {
                videoPlayer.seekTo(resumePosition);
            } else if (sendSeekTo > 0) {
                videoPlayer.seekTo(sendSeekTo);
            }

            if (feedItem != null && feedItem.isVast()) {
                vastLabelView = getLayoutInflater().inflate(R.layout.vast_label, null);
                // Starts invisible; updateVastVisibility sets its real visibility once the
                // orientation is known.
                vastLabelView.setVisibility(View.INVISIBLE);

                FLTextView ctaTextView = vastLabelView.findViewById(R.id.vast_call_to_action);
                FLTextView labelTextView = vastLabelView.findViewById(R.id.vast_video_label);
                TextView captionTextView = vastLabelView.findViewById(R.id.vast_video_caption);

                RelativeLayout.LayoutParams vastLabelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                String validLabel = "";
                if (feedItem.getReason() != null) {
                    validLabel = feedItem.getReason().getText();
                }

                // An empty or missing reason text hides the label but keeps its space in the
                // layout.
                if (TextUtils.isEmpty(validLabel)) {
                    labelTextView.setVisibility(View.INVISIBLE);
                } else {
                    labelTextView.setText(validLabel);
                }

                ViewTextUtils.setText(captionTextView, feedItem.getCaption());
                String ctaText = feedItem.getCta_text();
                if (TextUtils.isEmpty(ctaText)) {
                    ctaTextView.setVisibility(View.INVISIBLE);
                } else {
                    ctaTextView.setText(ctaText);
                    ctaTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ad != null) {
                                // Storing the position before opening the ad link lets the next
                                // onStart, which rebuilds the player, seek back to it.
                                resumePosition = videoPlayer.getCurrentPosition();
                                AdManager2.trackAdClick(feedItem.getClickValue(), AdMetricsHelper.getClickTrackingUrls(vast),
                                        ad, openedFromBriefing);
                                AdManager2.openAdLink(VideoActivity.this, section,
                                        ad, AdMetricsHelper.getClickThroughUrl(vast));
                            }
                        }
                    });
                }

                vastLabelParams.addRule(RelativeLayout.BELOW, videoPlayer.getId());
                relativeLayout.addView(vastLabelView, vastLabelParams);
            }

            if (ad != null && ad.vendor_verification_scripts != null) {
                viewabilitySession = VideoAdSession.Companion.createVideoSession(getContentView(), this, ad.vendor_verification_scripts);

                if (vast != null) {
                    // Buffering updates are watched only when VAST data exists. At 100 percent the
                    // session is marked loaded.
                    videoPlayer.setBufferingUpdateCallback(new VideoPlayer.BufferingListener() {
                        @Override
                        public void onBufferingUpdate(int percent) {
                            if (percent >= 100 && viewabilitySession != null) {
                                viewabilitySession.loaded(true);
                            }
                        }
                    });
                }

                viewabilitySession.startSession();
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {}
                };
                // Requests focus for the music stream, which onPause and onCompletion later
                // release with the same listener.
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
                // Reached only when every step above succeeds. Any exception is logged instead,
                // and onResume then finishes the activity.
                layoutReady = true;
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Shows the VAST label in portrait only. Any other orientation, including square, uses GONE so
     * the label takes no space.
     */
    private void updateVastVisibility(int orientation) {
        if (vastLabelView == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            vastLabelView.setVisibility(View.VISIBLE);
        } else {
            vastLabelView.setVisibility(View.GONE);
        }
    }


    /**
     * Start playing from the given URI
     */
    void startPlayback(Uri uri) {
        // Setup alone does not play the video; onPrepared starts the player once the media is
        // ready.
        setupPlayer(uri);
    }

    /**
     * Screen name reported for this activity.
     */
    @Override
    public String getScreenName() {
        return "video";
    }
}
