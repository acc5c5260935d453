/*
 * Self-rescheduling main-thread task that turns a Media3 Transformer's progress into video
 * progress updates on a conversation session. Every 250 ms it reads or estimates a percentage and
 * keeps the highest value seen. It forwards that value only when it enters a new 4% step and the
 * fragment still shows the session it started from. Setting cancelled stops it.
 */
package app.ui;

import android.os.SystemClock;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import app.auth.HostApiClient;
import app.chat2.ConversationSession;
import app.chat2.ProtocolException;

public final class ProgressTicker implements Runnable {
    public final Transformer transformer;
    public final ProgressHolder clock = new ProgressHolder();
    public final long startTime = SystemClock.elapsedRealtime();
    public int maxProgress;
    public int reportedStep;
    public boolean cancelled;
    public final HostApiClient session;

    public ProgressTicker(Transformer request, HostApiClient session) {
        this.transformer = request;
        this.session = session;
    }

    @Override
    public final void run() {
        if (cancelled) return;
        ProgressHolder holder = clock;
        // Only progress state 2 carries a measured value; any other state falls back to an estimate.
        int progressState = transformer.getProgress(holder);
        int progress;
        if (progressState == 2) {
            progress = clock.progress;
        } else {
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            // The fallback grows by 4 points per full 250 ms and stops at 92, e.g. 1100 ms gives 4
            // × 4 = 16.
            progress = elapsed <= 0 ? 0 : (int) Math.min(92L, elapsed / 250L * 4L);
        }
        // Progress never goes backwards and never reaches 100 here; e.g. a maxProgress of 40 and a
        // measured 35 stays 40.
        int next = Math.max(maxProgress, Math.min(99, progress));
        maxProgress = next;
        // There are 25 steps over 0–100, so 39 maps to 9 and 40 to 10; only the move to 10 sends
        // an update.
        int step = next * 25 / 100;
        if (step > reportedStep) {
            reportedStep = step;
            HostApiClient session = this.session;
            ConversationSession current = ((ConversationFragment) session.handler).session;
            ConversationSession origin = (ConversationSession) session.baseUrl;
            // HostApiClient's handler, baseUrl and prefs fields are read as the fragment, the
            // originating session and an id array. No update is sent once the fragment shows
            // another session or the id is null.
            if (current == origin) {
                String id = ((String[]) session.prefs)[0];
                if (id != null) {
                    try {
                        origin.updateVideoProgress(next, id);
                    } catch (ProtocolException ignored) {}
                }
            }
        }
        if (!cancelled) FileUtils.mainHandler.postDelayed(this, 250L);
    }
}
