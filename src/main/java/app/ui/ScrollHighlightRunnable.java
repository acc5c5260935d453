/*
 * Deferred task for a ConversationFragment's message list, in one of two modes. Mode 0 scrolls to
 * a message; any other mode pulses the highlight on that message's row. Both first check that the
 * list, layout manager and adapter are still the fragment's, and that token and target still match
 * the fragment's current request. A run queued for a superseded request therefore does nothing.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import app.chat2.SearchSnapshot;

public final class ScrollHighlightRunnable implements Runnable {
    public final int mode;
    public ScrollHighlightRunnable(ConversationFragment owner, RecyclerView list, long token, String target, int mode) {
        this.mode = mode;

        this.owner = owner;
        this.list = list;
        this.token = token;
        this.target = target;
    }

    public final ConversationFragment owner;
    public final RecyclerView list;
    public final long token;
    public final String target;

    @Override
    public final void run() {
        ConversationFragment fragment = owner;
        RecyclerView recyclerView = list;
        long token = this.token;
        String id = target;
        switch (mode) {
            case 0:
                // Mode 0 is current only if token equals highlightTime and the id equals
                // highlightedId; a key the adapter no longer holds gives -1 and no scroll.
                if (fragment.messageList == recyclerView && fragment.messageLayoutManager != null && fragment.messageAdapter != null && token == fragment.highlightTime && id.equals(fragment.highlightedId)) {
                    int position = fragment.messageAdapter.indexOfKey(id);
                    if (position != -1) {
                        int offset;
                        // The message being read keeps its saved offset. Any other message lands
                        // 16dp from the list's start edge, e.g. 48px at density 3.
                        if (id.equals(fragment.readingMessageId)) {
                            offset = fragment.readingOffset;
                        } else {
                            offset = Math.round(fragment.messageList.getResources().getDisplayMetrics().density * 16.0F);
                        }
                        fragment.messageLayoutManager.scrollToPositionWithOffset(position, offset);
                    }
                }
                return;
            default:
                if (fragment.messageList == recyclerView && fragment.messageLayoutManager != null && fragment.messageAdapter != null) {
                    SearchSnapshot search = fragment.activeSearch;
                    // This mode matches against the active search's sequence and sourceId instead.
                    if (search != null && search.sequence == token && id.equals(search.sourceId)) {
                        // Any previously pulsing row is stopped and forgotten first, even when the
                        // target row is then not found, so this path leaves only the new row
                        // animating.
                        HighlightAvatarLayout previous = fragment.highlightedView;
                        if (previous != null) {
                            previous.cancelAnimation();
                        }
                        fragment.highlightedView = null;
                        int position = fragment.messageAdapter.indexOfKey(id);
                        if (position != -1) {
                            // findViewByPosition returns only a laid-out view, so a target that is
                            // off screen gets no pulse.
                            View view = fragment.messageLayoutManager.findViewByPosition(position);
                            if (view instanceof HighlightAvatarLayout) {
                                HighlightAvatarLayout row = (HighlightAvatarLayout) view;
                                fragment.highlightedView = row;
                                row.cancelAnimation();
                                // A linear 0→1 animation over 1650 ms is stored on the row so a
                                // later cancelAnimation can stop it; AnimatedValueListener(row, 2)
                                // receives each frame's value.
                                ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
                                row.pulseAnimator = animator;
                                animator.setDuration(1650L);
                                animator.setInterpolator(new LinearInterpolator());
                                animator.addUpdateListener(new AnimatedValueListener(row, 2));
                                animator.start();
                            }
                        }
                    }
                }
                return;
        }
    }
}
