/*
 * Shows one friend-request or invitation notice and lets the user respond to it. The notice id
 * comes from the fragment arguments. onStart opens a FriendRequestCenter once and registers the
 * listener, onStop unregisters it, and onDestroy closes the center. loadNotice and sendAction set
 * their flag, clear any error and submit to the center with a QueuedCancel callback; when the
 * submit throws, they reset the flag and store the error. refreshViews redraws the page from
 * notice, loading, submitting and loadError, and returns early once the views are released.
 */
package app.ui;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.chat2.FriendRequestCenter;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.chat2.SocialNotice;
import app.chat2.UserProfile;
import app.compat.CompatHelper;

import com.melnobex.sdk.ui.AvatarView;
import com.melnobex.sdk.ui.PageHeaderView;

import java.util.Date;

public final class NoticeDetailFragment extends androidx.fragment.app.Fragment {
  /**
   * Registered with the center only between onStart and onStop.
   */
  public final FriendRequestListener callback = new FriendRequestListener(0, this);
  public ScrollView scrollView;
  public StateView statePanel;
  public View contentView;
  public ProgressBar progressBar;
  public TextView messageView;
  public Button retryButton;
  public FrameLayout avatarContainer;
  public AvatarView avatar;
  public TextView nameView;
  public TextView senderView;
  public TextView detailView;
  public TextView statusView;
  public TextView dateView;
  public TextView sourceView;
  public TextView typeView;
  public TextView contentText;
  public View footerView;
  public Button primaryButton;
  public Button secondaryButton;
  /**
   * Null when the arguments or the key are absent; loadNotice then does nothing.
   */
  public String noticeId;
  /**
   * Created on the first successful onStart and reused across later starts until onDestroy closes
   * it.
   */
  public FriendRequestCenter session;
  public SocialNotice notice;
  /**
   * loading and submitting each block a second request of their kind while one is in flight, and
   * they drive the progress and button states in refreshViews.
   */
  public boolean loading;
  public boolean submitting;
  public ProtocolException loadError;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BaseBundle arguments = this.getArguments();
    this.noticeId = arguments == null ? null : arguments.getString("popo.notice_id");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(2131558460, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    this.scrollView = view.findViewById(2131362320);
    this.contentView = view.findViewById(2131362330);
    this.statePanel = new StateView(this.contentView);
    this.progressBar = view.findViewById(2131362324);
    this.messageView = view.findViewById(2131362331);
    this.retryButton = view.findViewById(2131362326);
    this.avatarContainer = view.findViewById(2131362319);
    // The avatar is built in code and fills its container (-1 is MATCH_PARENT for both sizes).
    this.avatar = new AvatarView(this.requireContext(), null);
    this.avatarContainer.addView(
        this.avatar,
        new android.widget.FrameLayout.LayoutParams(-1, -1));
    this.nameView = view.findViewById(2131362323);
    this.senderView = view.findViewById(2131362317);
    this.detailView = view.findViewById(2131362328);
    this.statusView = view.findViewById(2131362334);
    this.dateView = view.findViewById(2131362333);
    this.sourceView = view.findViewById(2131362332);
    this.typeView = view.findViewById(2131362329);
    this.contentText = view.findViewById(2131362322);
    this.footerView = view.findViewById(2131362318);
    this.primaryButton = view.findViewById(2131362316);
    this.secondaryButton = view.findViewById(2131362325);
    PageHeaderView header = view.findViewById(2131362321);
    header.setBackgroundResource(2131099764);
    header.setBottomDividerVisible(false);
    // Each of the four buttons gets ActionClickListener2 with its own code, 0 through 3.
    header.getBackButton().setOnClickListener(new ActionClickListener2(this, 0));
    this.retryButton.setOnClickListener(new ActionClickListener2(this, 1));
    this.primaryButton.setOnClickListener(new ActionClickListener2(this, 2));
    this.secondaryButton.setOnClickListener(new ActionClickListener2(this, 3));
    ViewUtils.applyWindowInsetPadding(view, 2131099764, 0, false);
    this.refreshViews();
  }

  @Override
  public void onStart() {
    // flags the lifecycle callback as handled
    super.onStart();
    // A failure to open leaves session null, shows the error and skips loading; the next onStart
    // tries to open again.
    if (this.session == null) {
      try {
        this.session = ImFacade.openFriendRequests();
        this.session.addListener(this.callback);
      } catch (ProtocolException e) {
        this.loadError = e;
        this.refreshViews();
        return;
      }
    } else {
      // On a restart only the listener is added again; a failure is recorded without refreshing
      // the views, and loading may still go ahead.
      try {
        this.session.addListener(this.callback);
      } catch (ProtocolException e) {
        this.loadError = e;
      }
    }
    // Loads only when nothing is shown yet and no load is in flight, so returning to the screen
    // does not fetch again.
    if (this.notice == null && !this.loading) {
      this.loadNotice();
    }
  }

  @Override
  public void onStop() {
    FriendRequestCenter center = this.session;
    if (center != null) {
      // The listener list is changed under the center's own lock.
      synchronized (center.lock) {
        center.listeners.remove(this.callback);
      }
    }
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // With contentView null, refreshViews returns early until the views are recreated.
    this.scrollView = null;
    if (this.statePanel != null) {
      this.statePanel.release();
      this.statePanel = null;
    }
    this.contentView = null;
    this.progressBar = null;
    this.messageView = null;
    this.retryButton = null;
    this.avatarContainer = null;
    this.avatar = null;
    this.nameView = null;
    this.senderView = null;
    this.detailView = null;
    this.statusView = null;
    this.dateView = null;
    this.sourceView = null;
    this.typeView = null;
    this.contentText = null;
    this.footerView = null;
    this.primaryButton = null;
    this.secondaryButton = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    FriendRequestCenter center = this.session;
    this.session = null;
    if (center != null) {
      center.close();
    }
    super.onDestroy();
  }

  /**
   * Responds with the given action code; it is ignored without a center or notice, while a
   * response is in flight, or when the notice cannot be accepted.
   */
  public void sendAction(int action) {
    FriendRequestCenter center = this.session;
    SocialNotice current = this.notice;
    if (center == null || current == null || this.submitting || !current.canAccept) {
      return;
    }
    // Refreshing before the request disables both buttons and swaps the primary label.
    this.submitting = true;
    this.loadError = null;
    this.refreshViews();
    try {
      // respondToNotice may throw ProtocolException without declaring it
      if (false) {
        throw (ProtocolException) null;
      }
      center.respondToNotice(
          current.noticeId,
          action,
          new QueuedCancel(this, 1));
    } catch (ProtocolException e) {
      // Only a synchronous throw is handled here: the flag is reset so the user can try again, and
      // a toast appears only while a context is attached.
      this.submitting = false;
      this.loadError = e;
      this.refreshViews();
      int messageRes = ViewUtils.getErrorMessageRes(e);
      Context context = this.getContext();
      if (context != null) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Requests the notice by noticeId through the center's owner; it does nothing without a center
   * or id, or while a load is running.
   */
  public void loadNotice() {
    FriendRequestCenter center = this.session;
    if (center == null || this.noticeId == null || this.loading) {
      return;
    }
    this.loading = true;
    this.loadError = null;
    this.refreshViews();
    try {
      String id = this.noticeId;
      QueuedCancel listener = new QueuedCancel(this, 0);
      if (id == null) {
        throw FriendRequestCenter.invalidArgument("noticeId is invalid");
      }
      // Any validation failure is reported with the same invalid-argument message as a null id.
      try {
        CompatHelper.validateId(id, "noticeId");
      } catch (ProtocolException invalid) {
        throw FriendRequestCenter.invalidArgument("noticeId is invalid");
      }
      // A ProtocolException from ensureOpen or the submit reaches the same catch, which resets
      // loading and shows the error.
      center.ensureOpen();
      center.owner.submitFriendOperation(center, 3, id, null, null, null, listener);
    } catch (ProtocolException e) {
      this.loading = false;
      this.loadError = e;
      this.refreshViews();
    }
  }

  public void refreshViews() {
    if (this.contentView == null) {
      return;
    }
    SocialNotice current = this.notice;
    // Without a notice the page shows either the loading state or an error state; the retry button
    // appears only when the error's code category is 4.
    if (current == null) {
      this.scrollView.setVisibility(8);
      if (this.loading) {
        this.progressBar.setVisibility(0);
        this.messageView.setText(2131820922);
        this.retryButton.setVisibility(8);
        this.statePanel.showLoading();
      } else {
        this.progressBar.setVisibility(8);
        // With no error and no notice, the same text as the loading state is shown.
        this.messageView.setText(
            this.loadError != null ? ViewUtils.getErrorMessageRes(this.loadError) : 2131820922);
        this.retryButton.setVisibility(
            this.loadError != null && this.loadError.code.category == 4
                ? 0
                : 8);
        this.statePanel.showError();
      }
      return;
    }
    this.statePanel.showContent();
    this.scrollView.setVisibility(0);
    // The other party is the actor for an incoming notice and otherwise the recipient.
    UserProfile peer = current.isIncoming() ? current.actor : current.recipient;
    this.avatar.setAvatar(peer.nickname, peer.avatar);
    this.nameView.setText(peer.nickname);
    this.senderView.setVisibility(
        peer.username != null && !peer.username.isEmpty()
            ? 0
            : 8);
    // A null username gives empty text; an empty one still gets the label, but the view is hidden
    // above.
    this.senderView.setText(
        peer.username == null
            ? ""
            : getString(2131821157) + "\uff1a" + peer.username);
    this.detailView.setVisibility(
        peer.signature.isEmpty()
            ? 8
            : 0);
    this.detailView.setText(peer.signature);
    // Invitations and incoming requests name the subject, shown as empty when its name is null;
    // outgoing requests use a fixed text.
    String recipientLabel = current.isInvitation()
        ? getString(
            2131821019,
            current.getSubjectName() != null ? current.getSubjectName() : "")
        : (current.isIncoming()
            ? getString(
                2131821063,
                current.getSubjectName() != null ? current.getSubjectName() : "")
            : getString(2131820939));
    this.statusView.setText(
        getString(
            2131820924,
            getString(2131820938),
            recipientLabel));
    // The status, date, source and type rows share one format resource that pairs a label with a
    // value.
    String dateLabel = getString(2131820935);
    Context context = this.requireContext();
    long createdAt = current.createdAt;
    // createdAt is read as epoch milliseconds and shown in the device's medium date format
    // followed by its time format.
    this.dateView.setText(
        getString(
            2131820924,
            dateLabel,
            DateFormat.getMediumDateFormat(context)
                    .format(new Date(createdAt))
                + " "
                + DateFormat.getTimeFormat(context)
                    .format(new Date(createdAt))));
    this.sourceView.setText(
        getString(
            2131820924,
            getString(2131820934),
            getString(ViewUtils.getRoleLabelRes(current))));
    // Precedence runs invitation, then incoming, then outgoing by source; "search" and "qr" have
    // their own text, and any other source, including null, falls back.
    int typeRes = current.isInvitation()
        ? 2131821018
        : (current.isIncoming()
            ? 2131821061
            : ("search".equals(current.source)
                ? 2131820933
                : ("qr".equals(current.source) ? 2131820932 : 2131820931)));
    this.typeView.setText(getString(2131820924, getString(2131820930), getString(typeRes)));
    // The notice's own message comes first; an empty one is replaced by generated text, which for
    // invitations names the actor and the peer.
    if (!current.message.isEmpty()) {
      this.contentText.setText(current.message);
    } else if (current.isInvitation()) {
      this.contentText.setText(getString(2131821012, current.actor.nickname, peer.nickname));
    } else {
      this.contentText.setText(
          getString(
              current.isIncoming()
                  ? 2131821060
                  : 2131820916));
    }
    // An invitation with status 2 still shows the footer, with only the primary button, even
    // though it cannot be accepted.
    boolean inviteeOverdue = current.isInvitation()
        && current.status
            == 2;
    this.footerView.setVisibility(current.canAccept || inviteeOverdue
        ? 0 : 8);
    this.secondaryButton.setVisibility(current.canAccept ? 0 : 8);
    LinearLayout.LayoutParams primaryParams = (LinearLayout.LayoutParams) this.primaryButton.getLayoutParams();
    // The start margin separates the primary button from the secondary one only when both are
    // shown; a lone primary button gets 0.
    primaryParams.setMarginStart(current.canAccept
        ? this.requireContext().getResources().getDimensionPixelSize(2131165342)
        : 0);
    this.primaryButton.setLayoutParams(primaryParams);
    this.primaryButton.setEnabled(!this.submitting);
    this.secondaryButton.setEnabled(!this.submitting);
    // Label precedence is submitting, then an invitation with status 2, then any invitation, then
    // the default.
    this.primaryButton.setText(
        this.submitting
            ? 2131820914
            : (inviteeOverdue
                ? 2131821013
                : (current.isInvitation() ? 2131821015 : 2131820915)));
    this.secondaryButton.setText(2131820927);
  }
}
