// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (no served package): a
// fragment whose player keeps the loaded video and its play state and shows them as text.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Plays no video. The player only writes "Playing" or "Paused" and the video id into a text view.
 * Start fails only for a blank developer key, whereas the real fragment connects to the YouTube
 * service and can report it missing or out of date.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private String developerKey;
    private YouTubePlayer.OnInitializedListener initializedListener;
    private Player player;
    private TextView screen;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        this.developerKey = developerKey;
        this.initializedListener = listener;
        if (screen != null) {
            start(false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setBackgroundColor(0xFF000000);
        screen.setTextColor(0xFFFFFFFF);
        return screen;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (initializedListener != null && player == null) {
            start(savedStateRestored);
        }
    }

    private boolean savedStateRestored;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedStateRestored = savedInstanceState != null;
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
        }
        screen = null;
        super.onDestroyView();
    }

    private void start(boolean wasRestored) {
        YouTubePlayer.OnInitializedListener listener = initializedListener;
        if (developerKey == null || developerKey.trim().isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        player = new Player();
        listener.onInitializationSuccess(this, player, wasRestored);
    }

    private final class Player implements YouTubePlayer {
        private int fullscreenFlags;
        private OnFullscreenListener fullscreenListener;
        private PlaybackEventListener playbackListener;
        private String videoId;
        private boolean playing;
        private boolean released;

        private void checkNotReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        private void show() {
            if (screen != null) {
                screen.setText(videoId == null ? "" : (playing ? "Playing " : "Paused ") + videoId);
            }
        }

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
            checkNotReleased();
            fullscreenFlags |= controlFlag;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            checkNotReleased();
            fullscreenListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            checkNotReleased();
            playbackListener = listener;
        }

        /**
         * Unlike the real player, which loads and buffers first, this marks the video as playing
         * and calls onPlaying at once. It reads only the two landscape flags, so screen
         * orientation and the system UI are never changed.
         */
        @Override
        public void loadVideo(String id) {
            checkNotReleased();
            videoId = id;
            playing = true;
            show();
            // In landscape the player goes full screen when the flags ask for it.
            boolean landscape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            if (landscape && (fullscreenFlags & (FULLSCREEN_FLAG_FULLSCREEN_WHEN_DEVICE_LANDSCAPE | FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE)) != 0
                    && fullscreenListener != null) {
                fullscreenListener.onFullscreen(true);
            }
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public boolean isPlaying() {
            checkNotReleased();
            return playing;
        }

        @Override
        public void pause() {
            checkNotReleased();
            if (playing) {
                playing = false;
                show();
                if (playbackListener != null) {
                    playbackListener.onPaused();
                }
            }
        }

        @Override
        public void release() {
            if (!released) {
                playing = false;
                released = true;
                if (player == this) {
                    player = null;
                }
            }
        }
    }
}
