/*
 * Screen for sending a verification message to one user. Arguments give the user id, name, avatar
 * and source; the view shows the avatar and name with a message box capped at 255 characters. A
 * FriendRequestCenter session opens in onStart and closes in onDestroy, so it lasts across stop
 * and start. The request id is made once and carried across recreation through saved state.
 */
package app.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chat2.FriendRequestCenter;
import app.chat2.Helpers;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;

import com.melnobex.sdk.ui.AvatarView;
import com.melnobex.sdk.ui.PageHeaderView;

import com.melnobex.host.R;

import java.util.UUID;

public final class UserVerifyFragment extends Fragment {
  public String userId;
  public String userName;
  public String avatarUrl;
  /**
   * Source 2 stays in place when the argument is missing or Helpers.parseSource rejects it.
   */
  public int source = 2;
  public FriendRequestCenter session;
  public String requestId;
  public EditText messageInput;
  public Button submitButton;
  public TextView errorView;
  public boolean submitting;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Without arguments, userId stays null while the name and avatar fall back to empty strings.
    userId = args == null ? null : args.getString("popo.verify.user_id");
    userName = args == null ? "" : args.getString("popo.verify.name", "");
    avatarUrl = args == null ? "" : args.getString("popo.verify.avatar", "");
    if (args != null) {
      String s = args.getString("popo.verify.source");
      if (s != null) {
        try { source = Helpers.parseSource(s); } catch (IllegalArgumentException ignored) {}
      }
    }
    // After recreation the saved id is reused, so the request keeps the same id; a new UUID is
    // made only on first creation or when the saved state lacks one.
    requestId = savedInstanceState == null
        ? UUID.randomUUID().toString()
        : savedInstanceState.getString("popo.verify.request_id", UUID.randomUUID().toString());
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_user_verify, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    FrameLayout avatarView = view.findViewById(R.id.user_verify_avatar);
    AvatarView avatar = new AvatarView(requireContext(), null);
    // The -1 values are MATCH_PARENT, so the avatar fills its frame.
    avatarView.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
    avatar.setAvatar(userName, avatarUrl);

    ((TextView) view.findViewById(R.id.user_verify_name)).setText(userName);
    messageInput = view.findViewById(R.id.user_verify_input);
    messageInput.setFilters(new InputFilter[]{new MaxLengthFilter(255)});
    submitButton = view.findViewById(R.id.user_verify_submit);
    errorView = view.findViewById(R.id.user_verify_error);

    PageHeaderView header = view.findViewById(R.id.user_verify_header);
    header.setBackgroundResource(R.color.chat_header_bg);
    header.setBottomDividerVisible(false);
    header.getBackButton().setOnClickListener(new SubmitClickListener(this, 0));
    submitButton.setOnClickListener(new SubmitClickListener(this, 1));
    ViewUtils.applyWindowInsetPadding(view, R.color.chat_header_bg, 0, false);
  }

  @Override
  public final void onStart() {
    super.onStart();
    // The session is opened only once. If opening fails, the error is shown and session stays
    // null, so the next onStart tries again.
    if (session == null) {
      try { session = ImFacade.openFriendRequests(); }
      catch (ProtocolException t) { showError(t); }
    }
  }

  @Override
  public final void onDestroy() {
    FriendRequestCenter s = session;
    // The field is cleared before close, so no other method is left with a closed session.
    session = null;
    if (s != null) s.close();
    super.onDestroy();
  }

  @Override
  public final void onDestroyView() {
    // The view references are dropped here, so showError does nothing until a new view is created.
    messageInput = null;
    submitButton = null;
    errorView = null;
    super.onDestroyView();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    // The request id is saved so that onCreate can restore it after recreation.
    outState.putString("popo.verify.request_id", requestId);
  }

  public final void showError(ProtocolException t) {
    // Errors that arrive while there is no view are dropped.
    if (errorView == null) return;
    errorView.setText(ViewUtils.getErrorMessageRes(t));
    errorView.setVisibility(View.VISIBLE);
  }

}
