/*
 * Full-screen video player activity. onCreate checks a source URI from the intent, restores a
 * saved position and play-when-ready flag, wires the views and hides the system bars. The
 * ExoPlayer exists only between onStart and onStop: initPlayer builds it, seeks to the saved
 * position and prepares it, and releasePlayer saves the position and releases it. The same
 * position is written to the instance-state bundle so it survives recreation. updatePlayOverlay
 * and togglePlayback read the player's playback state, and exportVideo hands the source and file
 * name to a background download task.
 */
package com.melnobex.sdk.ui;

import app.tasks.DispatchTask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.ui.PlayerView;

import app.chat.RefreshTask;

import app.auth.LongClickListener;

import app.ui.FileDownloader;
import app.ui.PermissionRequestContract;
import app.ui.PlayerEventHandler;
import app.ui.ViewUtils;
import app.ui.VideoPlayerCallbacks;
import app.ui.VideoPlayerClickListener;


import app.playback.SavedPlayback;

import java.util.WeakHashMap;


@SuppressLint("UnsafeOptInUsageError")
public final class PopoVideoPlayerActivity extends FragmentActivity {
    public static final int DEFAULT_INDEX = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main handler in onStart and removed in onStop, so it never runs after the
     * player is released.
     */
    public final RefreshTask hideControlsTask = new RefreshTask(22, this);
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new PermissionRequestContract(),
            new VideoPlayerCallbacks(this));
    public ExoPlayer player;
    public PlayerView playerView;
    public ImageView playOverlay;
    public LinearLayout controlsLayout;
    public String videoSource;
    public String videoFileName;
    /**
     * Position and play-when-ready used when the player is built; it starts at position 0 with
     * playback on and is replaced from the bundle on recreation.
     */
    public SavedPlayback playbackState = new SavedPlayback(0L, true);
    public boolean suspended;
    /**
     * Set by exportVideo so repeated taps start no second export while one is running.
     */
    public boolean exporting;

    public final void initPlayer() {
        // Returns early so repeated onStart calls do not build a second player over the first.
        if (player != null) {
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        suspended = false;
        controlsLayout.setVisibility(View.GONE);
        ExoPlayer exoPlayer = new ExoPlayer.Builder(this).build();
        PlayerEventHandler eventHandler = new PlayerEventHandler(this, 0, exoPlayer);
        exoPlayer.addListener(eventHandler);
        player = exoPlayer;

        playerView.setPlayer(exoPlayer);
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(videoSource)));
        // Seeking before prepare lets playback start at the restored position instead of the
        // beginning.
        exoPlayer.seekTo(playbackState.positionMs);
        exoPlayer.setPlayWhenReady(playbackState.playWhenReady);
        exoPlayer.prepare();
        updatePlayOverlay();
    }

    public final void releasePlayer() {
        ExoPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }

        int state = currentPlayer.getPlaybackState();
        long position = currentPlayer.getCurrentPosition();
        // In the Player state constants 3 is ready and 4 is ended; only in those states is the
        // position kept, so an idle or buffering player cannot overwrite a good saved position.
        if (state == 3 || state == 4) {
            playbackState.positionMs = Math.max(0L, position);
        }
        // Detaches the view before releasing so it never holds a released player; keeping the last
        // frame is configured in onCreate.
        playerView.setPlayer(null);
        currentPlayer.release();
        player = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updatePlayOverlay();
    }

    public final void updatePlayOverlay() {
        if (playOverlay == null) {
            return;
        }

        ExoPlayer currentPlayer = player;
        // Overlay is shown only with a live, unsuspended player that is neither buffering (2) nor
        // idle (1) and is either paused or ended (4). Example: ready and paused shows it; ready
        // and playing hides it; ended with play-when-ready still on shows it.
        boolean show = !suspended
                && currentPlayer != null
                && currentPlayer.getPlaybackState() != 2
                && !(currentPlayer.getPlaybackState() == 1
                || (currentPlayer.getPlayWhenReady() && currentPlayer.getPlaybackState() != 4));
        playOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        String source;
        if (intent == null) {
            source = null;
        } else {
            source = intent.getStringExtra("com.melnobex.sdk.ui.extra.VIDEO_SOURCE");
        }
        // A missing intent, a missing extra or a blank string all end here, so the activity never
        // starts without a source.
        if (source == null || source.trim().isEmpty()) {
            throw new IllegalArgumentException("Video source is missing");
        }
        String scheme = Uri.parse(source).getScheme();
        // Scheme comparison ignores case; any other scheme, or a string with no scheme, is
        // rejected.
        if (!"content".equalsIgnoreCase(scheme)
                && !"file".equalsIgnoreCase(scheme)
                && !"http".equalsIgnoreCase(scheme)
                && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Video source scheme is unsupported");
        }
        videoSource = source;
        String fileName = getIntent().getStringExtra("com.melnobex.sdk.ui.extra.VIDEO_FILE_NAME");
        // A blank file name is replaced by a string resource; a non-blank one is trimmed.
        videoFileName = fileName != null && !fileName.trim().isEmpty() ? fileName.trim() : getString(2131821297);
        if (bundle != null) {
            playbackState = new SavedPlayback(
                    bundle.getLong("popo.video.position", 0L),
                    bundle.getBoolean("popo.video.play_when_ready", true));
        }

        Window window = getWindow();
        ViewUtils.setSystemBarsAppearance(window, false, false);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(2131558437);
        playerView = findViewById(2131362387);
        playOverlay = findViewById(2131362386);
        controlsLayout = findViewById(2131362384);
        ImageButton closeButton = findViewById(2131362383);
        View tapArea = findViewById(2131362385);
        TextView actionText = findViewById(2131362388);
        closeButton.setOnClickListener(new VideoPlayerClickListener(this, 0));
        VideoPlayerCallbacks insetsListener = new VideoPlayerCallbacks(this);
        ViewCompat.setOnApplyWindowInsetsListener(closeButton, insetsListener);
        // One long-click listener instance serves both the tap area and the overlay.
        LongClickListener longClickListener = new LongClickListener(3, this);
        tapArea.setOnClickListener(new VideoPlayerClickListener(this, 1));
        tapArea.setOnLongClickListener(longClickListener);
        playOverlay.setOnClickListener(new VideoPlayerClickListener(this, 2));
        playOverlay.setOnLongClickListener(longClickListener);
        actionText.setOnClickListener(new VideoPlayerClickListener(this, 3));
        playerView.setResizeMode(0);
        playerView.setShowBuffering(2);
        playerView.setControllerShowTimeoutMs(3000);
        playerView.setControllerAutoShow(true);
        playerView.setKeepContentOnPlayerReset(true);

        Window barsWindow = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat barsController = WindowCompat.getInsetsController(barsWindow, decorView);
        barsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // The bars are hidden here and again whenever the window regains focus, since they may be
        // shown again while focus is elsewhere; a swipe shows them only transiently.
        barsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        ExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            SavedPlayback state = playbackState;
            int playerState = currentPlayer.getPlaybackState();
            long position = currentPlayer.getCurrentPosition();
            // Same capture rule as releasePlayer, so a rotation during buffering keeps the last
            // good position.
            if (playerState == 3 || playerState == 4) {
                state.positionMs = Math.max(0L, position);
            }
        }
        bundle.putLong("popo.video.position", playbackState.positionMs);
        bundle.putBoolean("popo.video.play_when_ready", playbackState.playWhenReady);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
        initPlayer();
        Handler handler = mainHandler;
        RefreshTask task = hideControlsTask;
        // Removing before posting keeps at most one pending hide task, even if onStart runs again
        // before it fires.
        handler.removeCallbacks(task);
        handler.post(task);
    }

    @Override
    public final void onStop() {
        mainHandler.removeCallbacks(hideControlsTask);
        // Releasing in onStop saves the position and frees the player while the activity is not
        // visible; onStart builds a new one.
        releasePlayer();
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat barsController = WindowCompat.getInsetsController(window, decorView);
            barsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            barsController.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    public final void exportVideo() {
        if (exporting) {
            return;
        }

        exporting = true;
        Toast.makeText(this, 2131821294, Toast.LENGTH_SHORT).show();
        String source = videoSource;
        String fileName = videoFileName;
        VideoPlayerCallbacks callbacks = new VideoPlayerCallbacks(this);
        Handler handler = FileDownloader.mainHandler;
        Context applicationContext = getApplicationContext();
        // The task gets the application context rather than the activity, and runs on the
        // downloader's executor off the main thread.
        DispatchTask task = new DispatchTask(applicationContext, source, fileName, callbacks, 15);
        FileDownloader.executor.execute(task);
    }

    public final void togglePlayback() {
        ExoPlayer currentPlayer = player;
        if (currentPlayer == null || suspended) {
            return;
        }

        // Tapping after playback ended restarts from the beginning instead of toggling.
        if (currentPlayer.getPlaybackState() == 4) {
            currentPlayer.seekTo(0L);
            currentPlayer.setPlayWhenReady(true);
            return;
        }

        // Pauses only when playback is requested and the player is neither idle nor ended;
        // otherwise it asks to play. Example: buffering with play-when-ready on pauses; ready and
        // paused resumes.
        boolean shouldPause = currentPlayer.getPlayWhenReady()
                && currentPlayer.getPlaybackState() != 1
                && currentPlayer.getPlaybackState() != 4;
        currentPlayer.setPlayWhenReady(!shouldPause);
        if (shouldPause) {
            // Shows the controller on pause so the user still sees the controls.
            playerView.showController();
        }
    }

}
