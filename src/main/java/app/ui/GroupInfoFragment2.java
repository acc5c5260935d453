/*
 * Shows a group's announcement with its author and time, backed by a GroupProfileSession opened
 * from the "popo.group_id" argument. The session is opened in onStart when none is held and closed
 * in onDestroy. updateListener is attached only between onStart and onStop, and the views exist
 * only between onViewCreated and onDestroyView, so render and showError return early when the
 * views are gone. render chooses content, loading or error from each SessionSnapshot, and when a
 * newer announcement time appears it reports that time to the session once.
 */
package app.ui;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnobex.sdk.ui.PageHeaderView;

import java.text.DateFormat;
import java.util.Date;

import app.chat2.SessionSnapshot;
import app.chat2.ConversationDescription;
import app.chat2.ErrorCode;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;

public final class GroupInfoFragment2 extends androidx.fragment.app.Fragment {
    public final DataCallbackDispatcher updateListener = new DataCallbackDispatcher(1, this);
    public String groupId;
    public GroupProfileSession conversation;
    public ScrollView scrollView;
    public View cardView;
    public StateView stateView;
    public ProgressBar loadingView;
    public TextView statusText;
    public TextView titleText;
    public TextView timeText;
    public TextView actionText;
    public long seenTime;
    public long pendingTime;

    /**
     * Checks are made in order: a not-found code gives its own message, then any code in category
     * 4, and anything else, including a null error, falls back to a generic message.
     */
    public static int errorToMessage(final ProtocolException error) {
        if (error != null && error.code == ErrorCode.CONVERSATION_NOT_FOUND) {
            return 2131821134;
        }
        if (error != null && error.code.category == 4) {
            return 2131820748;
        }
        return 2131821129;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        return layoutInflater.inflate(2131558464, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        // The field is cleared before close, so nothing reaches the closed session through this
        // fragment.
        final GroupProfileSession session = this.conversation;
        this.conversation = null;
        if (session != null) {
            session.close();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Views are released here while the fragment, and its session, may still live on;
        // stateView is released before the reference is dropped.
        this.scrollView = null;
        if (this.stateView != null) {
            this.stateView.release();
        }
        this.stateView = null;
        this.cardView = null;
        this.loadingView = null;
        this.statusText = null;
        this.titleText = null;
        this.timeText = null;
        this.actionText = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start opens the session. loadConversation attaches the listener but does not
        // render, so the first display comes through the listener.
        if (this.conversation == null) {
            this.loadConversation();
            return;
        }
        this.conversation.addListener(this.updateListener);
        // A restart reattaches the listener and renders the session's current state at once,
        // catching up on changes missed while stopped.
        this.render(this.conversation.getState());
    }

    @Override
    public void onStop() {
        final GroupProfileSession session = this.conversation;
        if (session != null) {
            // Detaching on stop means no render calls arrive while the fragment is not started.
            session.removeListener(this.updateListener);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, final Bundle bundle) {
        final BaseBundle arguments = this.getArguments();
        this.groupId = ((arguments == null) ? null : arguments.getString("popo.group_id"));
        this.scrollView = (ScrollView) view.findViewById(2131362152);
        this.cardView = view.findViewById(2131362156);
        this.stateView = new StateView(this.cardView);
        this.loadingView = (ProgressBar) view.findViewById(2131362155);
        this.statusText = (TextView) view.findViewById(2131362157);
        this.titleText = (TextView) view.findViewById(2131362158);
        this.timeText = (TextView) view.findViewById(2131362154);
        final PageHeaderView header = (PageHeaderView) view.findViewById(2131362153);
        this.actionText = header.getActionTextView();
        header.setActionText(2131820972);
        this.actionText.setVisibility(8);
        header.getBackButton().setOnClickListener(new GroupClickListener(this, 0));
        this.actionText.setOnClickListener(new GroupClickListener(this, 1));
        this.cardView.setOnClickListener(new GroupClickListener(this, 2));
        // Pads the root view by the window insets, using a dimension resource as the extra value.
        ViewUtils.applyWindowInsetPadding(view, 2131099757, 0, false);
    }

    public final void loadConversation() {
        // A missing or empty group id shows the not-found message and opens no session.
        if (this.groupId == null || this.groupId.isEmpty()) {
            this.showError(2131821134);
            return;
        }
        try {
            this.conversation = ImFacade.openGroupInfo(this.groupId);
            this.conversation.addListener(this.updateListener);
        }
        catch (ProtocolException e) {
            this.showError(errorToMessage(e));
        }
    }

    public final void render(final SessionSnapshot callSnapshot) {
        // Snapshots can arrive after onDestroyView has nulled the views, so rendering is skipped
        // then.
        if (this.scrollView == null || this.cardView == null) {
            return;
        }
        final GroupState value = (GroupState) callSnapshot.payload;
        if (value != null) {
            this.stateView.showContent();
            this.scrollView.setVisibility(0);
            final ConversationDescription group = value.group;
            final String name = group.announcement;
            this.titleText.setText(name != null && !name.isEmpty() ? name : this.getString(2131821133));
            // When the author's name is null or empty, the author id is shown instead.
            String announcer = group.announcementAuthorName;
            if (announcer == null || announcer.isEmpty()) {
                announcer = group.announcementAuthorId;
            }
            final long announcedAt = group.announcementUpdatedAt;
            if (announcer != null && announcedAt > 0L) {
                // Medium date style and short time style, in the default locale.
                final String format = DateFormat.getDateTimeInstance(2, 3).format(new Date(announcedAt));
                this.timeText.setText(this.getString(2131820977, announcer, format));
                this.timeText.setVisibility(0);
            }
            else {
                this.timeText.setVisibility(8);
            }
            TextView actionText;
            int visibility;
            if (value.canEditAnnouncement) {
                visibility = 0;
                actionText = this.actionText;
            }
            else {
                actionText = this.actionText;
                visibility = 8;
            }
            actionText.setVisibility(visibility);
            // The announcement time is reported only when it is later than seenTime and differs
            // from the time already pending. For example, with seenTime 100 and pendingTime 0, a
            // snapshot at 150 sets pendingTime to 150 and sends one update, and a repeated
            // snapshot at 150 sends nothing.
            if (name != null && !name.isEmpty() && announcedAt > 0L) {
                final GroupProfileSession conversation = this.conversation;
                if (conversation != null && announcedAt > this.seenTime && announcedAt != this.pendingTime) {
                    this.pendingTime = announcedAt;
                    try {
                        conversation.updateAnnouncement(announcedAt, new SessionCallback(this, announcedAt));
                    }
                    catch (ProtocolException e) {
                        // When sending fails, pendingTime is cleared only if it still holds this
                        // time, so a later render with the same announcement tries again.
                        if (this.pendingTime == announcedAt) {
                            this.pendingTime = 0L;
                        }
                    }
                }
            }
        }
        else {
            this.scrollView.setVisibility(8);
            this.actionText.setVisibility(8);
        }
        // With no payload, isMuted selects the loading state; otherwise an error gives the error
        // state, and the card is clickable only when isVideo is set.
        if (value == null && callSnapshot.isMuted) {
            this.loadingView.setVisibility(0);
            this.statusText.setText(2131820976);
            this.cardView.setClickable(false);
            this.stateView.showLoading();
        }
        else {
            final ProtocolException error = callSnapshot.error;
            if (value == null && error != null) {
                this.loadingView.setVisibility(8);
                this.statusText.setText(errorToMessage(error));
                this.cardView.setClickable(callSnapshot.isVideo);
                this.stateView.showError();
            }
            else {
                // When a payload exists, an error shows only as a toast and the content stays;
                // getContext is checked because the toast needs an attached context.
                this.stateView.showContent();
                if (error != null && this.getContext() != null) {
                    Toast.makeText(this.requireContext(), errorToMessage(error), 0).show();
                }
            }
        }
    }

    /**
     * Used before or instead of a session; it hides the content and shows the message resource n
     * in the error state.
     */
    public final void showError(final int n) {
        if (this.scrollView == null || this.cardView == null) {
            return;
        }
        this.scrollView.setVisibility(8);
        this.loadingView.setVisibility(8);
        this.statusText.setText(n);
        this.stateView.showError();
    }
}
