/*
 * Packs many small deferred actions into one Runnable, so a single class carries every one of
 * them. mode picks the action, and target is cast to the type that action expects. Some modes
 * report an error to a callback, others reveal pending views, show the soft keyboard, run a
 * delayed search or draft save, delete expired cache files or step an animation. A mode number
 * with no case does nothing, and a target of the wrong type for its mode throws ClassCastException
 * when run.
 */
package app.chat2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.CallbackWrapper;
import app.auth.HostApiClient;
import app.ui.BitmapTarget;
import app.ui.ConversationListFragment;
import app.ui.ForwardFragment;
import app.ui.FriendPickerFragment;
import app.ui.GroupChatFragment;
import app.ui.GroupEditFragment;
import app.ui.GroupInfoFragment;
import app.ui.GroupMemberFragment;
import app.ui.GroupMemberPickerFragment;
import app.ui.MediaCacheManager;
import app.ui.MessageViewHolder;
import app.ui.BubbleViews;
import app.ui.ConversationFragment;
import app.ui.RemarkEditFragment;
import app.ui.ShareFragment;
import app.ui.ViewFlasher;
import app.ui.UserProfileFragment;
import app.ui.UsernameFragment;
import app.ui.AudioPlayer2;
import app.ui.WaveformView;
import app.ui.ZoomImageView;
import app.ui.StateView;

import java.io.File;
import java.util.WeakHashMap;

/**
 * Multi-mode Runnable.
 *
 * <p>The wrapped {@code target} plus {@code mode} pair selects one of several deferred
 * actions across the chat, view and protocol layers.
 */
public final class MainThreadTask implements Runnable {
    public final int mode;
    public final Object target;

    /**
     * The caller must pair each mode with a target of the matching type; nothing checks this until
     * run.
     */
    public MainThreadTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                ProtocolException error = new ProtocolException(ErrorCode.NOT_INITIALIZED,
                        "The messaging SDK must be initialized before receiving a call");
                ((CallbackWrapper) target).onError(error);
                break;
            }
            case 1: {
                MessageViewHolder holder = (MessageViewHolder) target;
                // The pending flag makes this a one-shot reveal: if the flag was cleared before
                // this runs, the views are left as they are.
                if (holder.callbackPending) {
                    holder.callbackPending = false;
                    BubbleViews views = holder.views;
                    views.contentView.setVisibility(View.VISIBLE);
                    views.detailView.setVisibility(View.VISIBLE);
                    views.placeholderView.setVisibility(View.GONE);
                }
                break;
            }
            case 2: {
                StateView stateView = (StateView) target;
                View view = (View) stateView.view;
                // Same one-shot pattern: a missing view or a cancelled show is skipped, and
                // visible records the shown state.
                if (view != null && stateView.showPending) {
                    stateView.showPending = false;
                    stateView.visible = true;
                    view.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 3:  ((GroupMemberPickerFragment) target).runSearch(); break;
            case 4:  BitmapTarget.deliver((BitmapTarget) target, null); break;
            case 5: {
                ConversationListFragment fragment = (ConversationListFragment) target;
                ConversationPage client = fragment.client;
                // isStarted is cleared even when no title change follows.
                fragment.isStarted = false;
                if (fragment.header != null && client != null) {
                    ShareState state;
                    // The state is read under the client's lock; the online and syncing checks
                    // then use the captured reference outside it.
                    synchronized (client.lock) {
                        state = client.state;
                    }
                    // The header title changes only while online and not syncing.
                    if (state.online && !state.syncing) {
                        fragment.isPending = true;
                        fragment.header.setTitle(2131820798);
                    }
                }
                break;
            }
            case 6:  ((MediaCacheManager) target).trimCache(null); break;
            case 7: {
                long now = System.currentTimeMillis();
                File file = (File) target;
                // Delete an expired cache file and then tidy its directory.
                if (now - file.lastModified() >= MediaCacheManager.MAX_AGE) {
                    MediaCacheManager.deleteFile(file);
                    MediaCacheManager.deleteIfEmpty(file.getParentFile());
                }
                break;
            }
            case 8:  ((ForwardFragment) target).submitQuery(); break;
            case 9:  ((UserProfileFragment) target).refreshProfile(); break;
            case 10: {
                RemarkEditFragment fragment = (RemarkEditFragment) target;
                if (fragment.inputView != null) {
                    // showSoftInput needs the field itself, so a null input view leaves the
                    // keyboard hidden.
                    InputMethodManager imm = (InputMethodManager) fragment.requireContext().getSystemService("input_method");
                    if (imm != null) {
                        imm.showSoftInput(fragment.inputView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                break;
            }
            case 11: {
                UsernameFragment fragment = (UsernameFragment) target;
                // getContext is used rather than requireContext, so a detached fragment is skipped
                // instead of throwing.
                Context context = fragment.getContext();
                if (context != null && fragment.usernameField != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
                    if (imm != null) {
                        imm.showSoftInput(fragment.usernameField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                break;
            }
            case 12: ((FriendPickerFragment) target).runSearch(); break;
            case 13: ((GroupMemberFragment) target).runSearch(); break;
            case 14: {
                ConversationFragment fragment = (ConversationFragment) target;
                // Clearing pendingDraftTask first means the fragment no longer holds this task
                // once it has started.
                fragment.pendingDraftTask = null;
                ConversationSession controller = fragment.session;
                if (controller != null) {
                    EditText input = fragment.inputField;
                    if (input != null) {
                        try {
                            controller.updateDraft(input.getText().toString());
                        } catch (ProtocolException e) {
                            Toast.makeText(fragment.requireContext(), ConversationFragment.errorMessage(e), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            case 15: ((GroupInfoFragment) target).refreshIfFailed(); break;
            case 16: {
                GroupEditFragment fragment = (GroupEditFragment) target;
                if (fragment.inputView != null) {
                    InputMethodManager imm = (InputMethodManager) fragment.requireContext().getSystemService("input_method");
                    if (imm != null) {
                        imm.showSoftInput(fragment.inputView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                break;
            }
            case 17: ((ShareFragment) target).submitQuery(); break;
            case 18: {
                // Reports an invalid message id to the callback, the same way mode 0 reports a
                // not-initialized error.
                ProtocolException error = new ProtocolException(ErrorCode.INVALID_ARGUMENT, "messageId is invalid");
                ((CallbackWrapper) target).onError(error);
                break;
            }
            case 19: ((AudioPlayer2) target).stop(true); break;
            case 20: {
                WaveformView waveform = (WaveformView) target;
                long now = System.nanoTime();
                long last = waveform.lastFrameNanos;
                MainThreadTask frame = waveform.frameCallback;
                // A zero lastFrameNanos marks the first frame: it only records the time and
                // requests the next frame.
                if (last == 0L) {
                    waveform.lastFrameNanos = now;
                    waveform.postOnAnimation(frame);
                } else {
                    // Elapsed time is capped at 100 ms, so a stalled frame cannot move the level
                    // by more than one capped step.
                    long elapsed = Math.min(now - last, 100000000L);
                    waveform.lastFrameNanos = now;
                    // Exponential easing toward the target level; rising is faster than falling.
                    float factor = 1.0F - (float) Math.pow(0.5, (double) elapsed
                            / (waveform.targetLevel > waveform.currentLevel ? 90000000L : 180000000L));
                    // With a 90 ms half-life on the rise, a 45 ms frame gives a factor of 1 -
                    // 0.5^0.5, about 0.29, so the level moves 29% of the way; falling uses a 180
                    // ms half-life.
                    float current = waveform.currentLevel;
                    waveform.currentLevel = (waveform.targetLevel - current) * factor + current;
                    waveform.invalidate();
                    // Within 0.002 of the target the level snaps to it and the animation stops;
                    // resetting lastFrameNanos makes the next start count as a first frame.
                    if (Math.abs(waveform.targetLevel - waveform.currentLevel) > 0.002F) {
                        waveform.postOnAnimation(frame);
                    } else {
                        waveform.currentLevel = waveform.targetLevel;
                        waveform.animating = false;
                        waveform.lastFrameNanos = 0L;
                    }
                }
                break;
            }
            case 21: {
                // Drops the view's entry from the shared pendingHides map before hiding it.
                WeakHashMap pending = ViewFlasher.pendingHides;
                View v = (TextView) target;
                pending.remove(v);
                v.setVisibility(View.GONE);
                break;
            }
            case 22: ((HostApiClient) target).handlePermissionResult(null, 2); break;
            case 23: ((ZoomImageView) target).fitToView(); break;
            case 29: {
                // The group member list's search, 300 ms after the last keystroke
                // (EditTextWatcher 12).
                GroupChatFragment fragment = (GroupChatFragment) target;
                fragment.pendingRefresh = null;
                MemberDirectory directory = fragment.session;
                EditText input = fragment.searchInput;
                // A null session or input skips the search, and a rejected query becomes a toast.
                if (directory != null && input != null) {
                    try {
                        directory.setSearchQuery(input.getText().toString());
                    } catch (ProtocolException e) {
                        Toast.makeText(fragment.requireContext(), GroupChatFragment.errorMessage(e), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }
}
