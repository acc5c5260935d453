/*
 * A screen for entering a username and sending it through a FriendRequestCenter session. The
 * session opens in onStart and closes in onDestroy, while the view fields live from onViewCreated
 * to onDestroyView, so updateViewState returns early without views. submitUsername checks the text
 * locally, then sets busy, bumps requestCounter and sends the request with a MultiplexedHandler
 * carrying that id. The status line is picked from busy, lastError and availability.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnobex.sdk.ui.PageHeaderView;
import com.melnobex.sdk.ui.TextInputClearButton;

import app.auth.EditTextWatcher;
import app.auth.EditorActionListener;
import app.chat2.ConfigHolder;
import app.chat2.ErrorCode;
import app.chat2.FriendRequestCenter;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.ProtocolException;
import app.feedback.MultiplexedHandler;
import com.melnobex.host.R;

public final class UsernameFragment extends Fragment {
  public EditText usernameField;
  public TextInputClearButton clearButton;
  public Button submitButton;
  public View contentView;
  public ProgressBar progressBar;
  public TextView statusText;
  public FriendRequestCenter session;
  public boolean busy;
  /**
   * Each submit increments this and passes the new value to its handler, so every request gets its
   * own id.
   */
  public long requestCounter;
  public String username;
  /**
   * Null means no result for the current username, which shows the empty status text.
   */
  public ConfigHolder availability;
  public ProtocolException lastError;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_username, container, false);
  }

  @Override
  public void onDestroy() {
    // The field is cleared before close, so it never refers to a closed session.
    var current = session;
    session = null;
    if (current != null) {
      current.close();
    }
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    usernameField = null;
    clearButton = null;
    submitButton = null;
    contentView = null;
    progressBar = null;
    statusText = null;
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Opens the session only when none exists. A failure is stored and shown, and updateViewState
    // skips the work if the view is not created yet.
    if (session == null) {
      try {
        session = ImFacade.openFriendRequests();
      } catch (ProtocolException e) {
        lastError = e;
        updateViewState();
      }
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedState) {
    usernameField = view.findViewById(R.id.username_input);
    clearButton = view.findViewById(R.id.clear_username);
    clearButton.setImageResource(R.drawable.ic_username_clear);
    submitButton = view.findViewById(R.id.submit_username);
    contentView = view.findViewById(R.id.username_content);
    progressBar = view.findViewById(R.id.username_progress);
    statusText = view.findViewById(R.id.username_status);
    // The 64 here matches the limit checked in submitUsername.
    usernameField.setFilters(new InputFilter[] { new MaxLengthFilter(64) });
    var header = (PageHeaderView) view.findViewById(R.id.username_header);
    header.setBottomDividerVisible(false);
    header.getBackButton().setOnClickListener(new ActionClickListener4(this, 0));
    submitButton.setOnClickListener(new ActionClickListener4(this, 1));
    clearButton.setOnClickListener(new ActionClickListener4(this, 2));
    usernameField.setOnEditorActionListener(new EditorActionListener(5, this));
    usernameField.addTextChangedListener(new EditTextWatcher(9, this));
    ViewUtils.applyWindowInsetPadding(view, 2131099757, 0, true);
    updateViewState();
    usernameField.requestFocus();
    // Focus is requested now, and MainThreadTask 11 runs 120 ms later.
    usernameField.postDelayed(new MainThreadTask(11, this), 120);
  }

  public void submitUsername() {
    var current = session;
    if (current == null || busy || usernameField == null) {
      return;
    }
    var text = usernameField.getText().toString();
    // Rejects empty text, more than 64 code points, and leading or trailing whitespace. " bob"
    // fails, while 64 emoji pass at 128 chars, because code points are counted.
    if (text.isEmpty()
        || text.codePointCount(0, text.length()) > 64
        || !text.equals(text.trim())) {
      // Clears username and availability so an earlier result is not shown beside the error.
      lastError = new ProtocolException(ErrorCode.INVALID_ARGUMENT, "username is invalid");
      username = null;
      availability = null;
      updateViewState();
      return;
    }
    var context = getContext();
    if (context != null && usernameField != null) {
      var input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (input != null) {
        input.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
      }
    }
    // busy blocks a second submit until a reply or a failure resets it.
    busy = true;
    lastError = null;
    availability = null;
    username = text;
    // Pre-increment: with the counter at 3, request 4 is sent and stored.
    var requestId = ++requestCounter;
    updateViewState();
    try {
      current.sendRequest(text, new MultiplexedHandler(this, requestId, 7));
    } catch (ProtocolException e) {
      // A synchronous failure reverts busy so the user can retry.
      busy = false;
      lastError = e;
      updateViewState();
    }
  }

  public void updateViewState() {
    // contentView is null before onViewCreated and after onDestroyView, and the other views are
    // bound and cleared with it.
    if (contentView == null) {
      return;
    }
    submitButton.setEnabled(!busy);
    usernameField.setEnabled(!busy);
    clearButton.setEnabled(!busy);
    clearButton.setAlpha(busy ? 0.42f : 1f);
    contentView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    // Priority: busy, then error, then no result yet, then a result.
    if (busy) {
      statusText.setText(R.string.msg_2);
    } else if (lastError != null) {
      statusText.setText(ViewUtils.getErrorMessageRes(lastError));
    } else if (availability == null) {
      statusText.setText(R.string.msg_usernameEmpty13425);
    } else {
      statusText.setText(R.string.msg_resultTapToContinue);
    }
  }
}
