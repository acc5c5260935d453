/*
 * Lets the user choose conversations to forward one message to. onCreate reads the source ids, and
 * bindSession opens a ForwardSession that supplies the suggestions and target list. Typed text
 * triggers a search 250 ms after the last keystroke. Its replies are tagged with requestId, so
 * superseded ones can be told apart. Tapping a target either opens the confirmation panel
 * (RecipientsComposer) at once or, in multi-select mode, toggles it in a selection capped at 9.
 * onResume subscribes to the session and onPause unsubscribes, onDestroyView drops only the views,
 * and onDestroy closes the session.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.EditTextWatcher;
import app.auth.EditorActionListener;
import app.chat2.CacheStore;
import app.chat2.ChatSdkDispatcher;
import app.chat2.ConversationSnapshot2;
import app.chat2.DispatchTask3;
import app.chat2.ErrorCode;
import app.chat2.ForwardSession;
import app.chat2.ForwardTarget;
import app.chat2.Helpers;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.MediaAttachment;
import app.chat2.Message2;
import app.chat2.MessageType;
import app.chat2.ProtocolException;
import app.chat2.SyncTask;
import app.chat2.UserIdentity;
import com.melnobex.host.R;
import androidx.core.content.ContextCompat;
import app.session.SessionTask;

import com.melnobex.sdk.ui.PageHeaderView;
import com.melnobex.sdk.ui.TextInputClearButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class ForwardFragment extends Fragment
    implements FileCallback {

  /**
   * Specific codes are tested before the category checks, so they win over them. Category 3 gives
   * the offline text and category 4 the login text. Among the remaining codes, INVALID_ARGUMENT
   * maps to the unknown-error text and everything else to the generic forward error.
   */
  public static int errorMessageId(ProtocolException t) {
    ErrorCode errorCode = t.code;
    if (errorCode == ErrorCode.MESSAGE_NOT_FOUND) return R.string.forward_error_missing;
    if (errorCode == ErrorCode.MESSAGE_SEND_FORBIDDEN
        || errorCode == ErrorCode.CONVERSATION_NOT_FOUND) {
      return R.string.forward_error_recipient_forbidden;
    }
    if (errorCode == ErrorCode.CAPABILITY_DISABLED) {
      return R.string.forward_error_recipient_forbidden;
    }
    if (errorCode == ErrorCode.NOT_INITIALIZED
        || errorCode == ErrorCode.CANCELLED) {
      return R.string.send_preparing;
    }
    if (errorCode.category == 3) return R.string.send_error_offline;
    if (errorCode.category == 4) return R.string.forward_error_login;
    return errorCode == ErrorCode.INVALID_ARGUMENT
        ? R.string.send_error_unknown : R.string.forward_error;
  }

  /**
   * Posts to the main looper; scheduleSearch uses it to delay searches and cancelPendingSearch to
   * withdraw them.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Keyed by target conversationId, in insertion order; accept refuses a tenth entry, so it holds
   * at most 9.
   */
  public final LinkedHashMap<String, ForwardTarget> selectedMap = new LinkedHashMap<>();

  public View rootView;
  public TextView actionText;
  public EditText inputField;
  public TextInputClearButton clearButton;
  public View panelView;
  public LinearLayout panelContainer;
  public RecentTargetsBar sendPanelController;
  public TextView hintText;
  public RecyclerView listView;
  public GroupMemberAdapter listAdapter;
  public View emptyView;
  public ProgressBar progressBar;
  public TextView statusText;
  public View selectionBar;
  public TextView countText;
  public Button sendButton;
  /**
   * Non-null while a confirmation panel exists; showSendPanel will not open a second one. It
   * survives onDestroyView so onViewCreated can show it again.
   */
  public RecipientsComposer sendTask;

  public ForwardSession session;
  public Message2 conversation;

  /**
   * Set from the fragment arguments in onCreate; bindSession needs both this and messageId.
   */
  public String conversationId;

  public String messageId;
  public boolean multiSelect;
  public boolean loading;
  public boolean sending;
  public ProtocolException error;
  public List<ForwardTarget> suggestions = Collections.emptyList();
  public RecentItemStore recipientAdapter;
  public List<ForwardTarget> messages = Collections.emptyList();
  public String query = "";
  /**
   * Increased for every search and on view destruction, so a reply carrying an older id belongs to
   * a superseded search.
   */
  public long requestId;
  /**
   * The posted delayed search, or null when none is waiting.
   */
  public MainThreadTask pendingSearch;
  /**
   * The targets listed in the open confirmation panel, which updateRecipients keeps current.
   */
  public ArrayList<ForwardTarget> pendingRecipients;
  public final FragmentHolder sessionListener =
      new FragmentHolder(this);
  public final MemberListUpdater flowListener =
      new MemberListUpdater(this);
  public final EditTextWatcher textWatcher =
      new EditTextWatcher(7, this);

  /**
   * Without an arguments bundle both ids stay null, and bindSession then reports
   * MESSAGE_NOT_FOUND.
   */
  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    conversationId =
        args == null ? null : args.getString("popo.forward.conversation_id");
    messageId = args == null ? null : args.getString("popo.forward.mid");
  }

  @Override public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout layout = new FrameLayout(requireContext());
    inflater.inflate(R.layout.forward_activity, layout, true);
    return layout;
  }

  /**
   * Fields are nulled before the panel is dismissed and the session closed, so code reached from
   * those calls already sees them cleared.
   */
  @Override public final void onDestroy() {
    ForwardSession oldSession = session;
    session = null;
    conversation = null;
    RecipientsComposer oldTask = sendTask;
    sendTask = null;
    pendingRecipients = null;
    if (oldTask != null) oldTask.dismiss();
    if (oldSession != null) oldSession.close();
    super.onDestroy();
  }

  /**
   * Keeps the session for a later view but invalidates it. The requestId bump makes any search
   * reply still in flight stale.
   */
  @Override public final void onDestroyView() {
    cancelPendingSearch();
    requestId++;
    ForwardSession oldSession = session;
    if (oldSession != null) oldSession.invalidate();
    loading = false;
    error = null;
    // With a blank query the list falls back to the session's targets; otherwise it is emptied and
    // refilled by the next search.
    messages = query.trim().isEmpty() && session != null
        ? session.getTargets() : Collections.emptyList();
    if (inputField != null) inputField.removeTextChangedListener(textWatcher);

    if (listView != null) listView.setAdapter(null);
    // Only the panel's view is dismissed; sendTask and pendingRecipients stay so onViewCreated can
    // reattach it.
    RecipientsComposer oldTask = sendTask;
    if (oldTask != null) oldTask.dismiss();
    rootView = null;
    actionText = null;
    inputField = null;
    clearButton = null;
    panelView = null;
    panelContainer = null;
    sendPanelController = null;
    hintText = null;
    listView = null;
    listAdapter = null;
    emptyView = null;
    progressBar = null;
    statusText = null;
    selectionBar = null;
    countText = null;
    sendButton = null;
    super.onDestroyView();
  }

  @Override public final void onResume() {
    super.onResume();
    bindSession();
    ForwardSession current = session;
    if (current != null) {
      FragmentHolder listener = sessionListener;
      Objects.requireNonNull(listener, "listener");
      // The first listener starts observing events; later ones are sent the current snapshot.
      register: {
        boolean first;
        long token;
        long version;
        ConversationSnapshot2 snapshot;
        synchronized (current.lock) {
          // Registration is skipped for a closed session or a listener that is already subscribed,
          // so a repeated resume adds no duplicate.
          if (!current.open || current.subscriptions.containsKey(listener)) {
            break register;
          }
          // Tokens count up under the lock: with subscriptionSeq at 4 this listener gets token 5
          // and the sequence becomes 5.
          first = current.subscriptions.isEmpty();
          token = current.subscriptionSeq + 1L;
          current.subscriptionSeq = token;
          current.subscriptions.put(listener, token);
          version = current.generation;
          snapshot = current.activeRequest;
        }
        // The transport listener is added outside the lock and only by the first subscriber;
        // onPause removes it when the last subscriber leaves.
        if (first) {
          current.transport.addListener(current.closeAction);
        } else if (snapshot != null) {
          // A later subscriber receives the request already in progress, tagged with its token and
          // the generation read under the lock, delivered on the main thread.
          SyncTask sync = new SyncTask(current, listener, token, version, snapshot, 0);
          current.dispatcher.runOnMainThread(sync);
        }
      }
      current.addListener(flowListener);
      // Restarts a search for text kept across view recreation when no request is active and no
      // delayed search is queued.
      if (!query.trim().isEmpty() && current.getActiveRequest() == null
          && pendingSearch == null) {
        scheduleSearch();
      }
    }
  }

  @Override public final void onPause() {
    ForwardSession current = session;
    if (current != null) {
      FragmentHolder listener = sessionListener;
      boolean empty;
      synchronized (current.lock) {
        current.subscriptions.remove(listener);
        empty = current.subscriptions.isEmpty();
      }
      // Mirrors onResume: the transport listener goes away only once no subscriptions remain.
      if (empty) current.transport.removeListener(current.closeAction);
      current.removeListener(flowListener);
    }
    super.onPause();
  }

  @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
    Context context = requireContext();
    rootView = view.findViewById(R.id.forward_root);
    PageHeaderView header = (PageHeaderView) view.findViewById(R.id.page_header);
    header.setBottomDividerVisible(false);
    actionText = header.getActionTextView();
    inputField = (EditText) view.findViewById(R.id.forward_input);
    clearButton = (TextInputClearButton) view.findViewById(R.id.forward_clear);
    clearButton.setImageResource(R.drawable.popo_input_clear);
    // ListClickListener instances are told apart by their kind argument, 0 to 4, one per clickable
    // view.
    clearButton.setOnClickListener(new ListClickListener(this, 0));
    panelView = view.findViewById(R.id.forward_panel);
    panelContainer = (LinearLayout) view.findViewById(R.id.forward_panel_container);
    sendPanelController = new RecentTargetsBar(context, panelView, panelContainer, new ChatSdkDispatcher(26, this));
    hintText = (TextView) view.findViewById(R.id.forward_hint);
    listView = (RecyclerView) view.findViewById(R.id.forward_list);
    emptyView = view.findViewById(R.id.forward_empty);
    progressBar = (ProgressBar) view.findViewById(R.id.forward_progress);
    statusText = (TextView) view.findViewById(R.id.forward_status);
    selectionBar = view.findViewById(R.id.forward_selection_bar);
    countText = (TextView) view.findViewById(R.id.forward_selection_count);
    sendButton = (Button) view.findViewById(R.id.forward_send);
    listAdapter = new GroupMemberAdapter(this);
    listView.setLayoutManager(new LinearLayoutManager(requireContext()));
    listView.setAdapter(listAdapter);
    listView.setItemAnimator(null);
    // Caps the query at 80 code points rather than 80 chars.
    inputField.setFilters(new InputFilter[] { new MaxLengthFilter(80) });
    // The restored text is set before the watcher is attached, so restoring it does not count as
    // typing.
    inputField.setText(query);
    clearButton.setVisibility(inputField.length() == 0 ? View.GONE : View.VISIBLE);
    inputField.addTextChangedListener(textWatcher);
    inputField.setOnEditorActionListener(new EditorActionListener(4, this));
    ((View) header.getNavigationTextView()).setOnClickListener(new ListClickListener(this, 1));
    actionText.setOnClickListener(new ListClickListener(this, 2));
    sendButton.setOnClickListener(new ListClickListener(this, 3));
    emptyView.setOnClickListener(new ListClickListener(this, 4));

    ViewUtils.applyWindowInsetPadding(rootView, 2131099757, 2131099764, false);
    refreshViews();
    // A panel kept from the previous view is pointed at the new root, its dismissal flags are
    // reset, and it is shown again.
    RecipientsComposer currentTask = sendTask;
    if (currentTask != null) {
      currentTask.parent = (ViewGroup) view;
      currentTask.dismissed = false;
      currentTask.dismissing = false;
      currentTask.show(false);
    }
  }

  /**
   * Each call replaces the previous delayed search, so three quick keystrokes produce a single
   * search 250 ms after the last one.
   */
  public final void scheduleSearch() {
    cancelPendingSearch();
    pendingSearch = new MainThreadTask(8, this);
    handler.postDelayed(pendingSearch, 250L);
  }

  public final void cancelPendingSearch() {
    MainThreadTask pending = pendingSearch;
    pendingSearch = null;
    if (pending != null) handler.removeCallbacks(pending);
  }

  public final void submitQuery() {
    // Clearing this lets onResume and scheduleSearch see that no search is waiting.
    pendingSearch = null;
    ForwardSession current = session;
    String normalized = query.trim();
    // A blank query or a missing session starts nothing and leaves the current state as it is.
    if (current == null || normalized.isEmpty()) return;
    // For example, with requestId at 3 this search gets id 4, and SessionTask carries that id with
    // the normalized query.
    long id = ++requestId;
    loading = true;
    error = null;
    refreshViews();
    try {
      current.restart(normalized, new SessionTask(this, id, normalized, 16));
    } catch (ProtocolException t) {
      // If requestId moved on while restart ran, the failure belongs to a superseded search and is
      // dropped.
      if (id != requestId) return;
      loading = false;
      error = t;
      refreshViews();
    }
  }

  @Override public final void accept(ForwardTarget target) {
    // Taps are ignored while a send is in progress.
    if (sending) return;
    // In single mode the keyboard is hidden and the confirmation panel opens at once for just this
    // target.
    if (!multiSelect) {
      if (inputField != null) {
        InputMethodManager input = (InputMethodManager)
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(inputField.getWindowToken(),
            0);
        inputField.clearFocus();
      }
      showSendPanel(Collections.singletonList(target));
      return;
    }
    String key = target.conversationId;
    // Tapping a selected target removes it; removal is always allowed, even at the cap.
    if (selectedMap.containsKey(key)) {
      selectedMap.remove(key);
    } else if (selectedMap.size() >= 9) {
      String text = getString(R.string.forward_max_targets, 9);
      Context context = getContext();
      if (context != null) Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
      return;
    } else {
      selectedMap.put(key, target);
    }
    updateSelectionBar();
  }


  /**
   * Runs only while a view exists and no session is bound yet, so calling it on every resume is
   * harmless.
   */
  public final void bindSession() {
    if (session != null || rootView == null) return;
    String sourceConversationId = conversationId;
    String sourceMessageId = messageId;
    // Without source ids no session is created, so each later resume repeats this path and shows
    // the same error.
    if (sourceConversationId == null || sourceMessageId == null) {
      error = new ProtocolException(ErrorCode.MESSAGE_NOT_FOUND, "Forward source is missing");
      refreshViews();
      return;
    }
    try {
      session = ImFacade.forwardMessage(sourceConversationId, sourceMessageId);
      conversation = session.options;
      try {
        // A failing limit query leaves the limit unknown (-1) instead of failing the whole bind.
        attachmentLimit = ImFacade.getMediaLimit(MessageType.FILE);
      } catch (ProtocolException limitUnknown) {
        attachmentLimit = -1;
      }
      recipientAdapter =
          new RecentItemStore(
              requireContext(), session.ownUserId, 0);
      // Suggestions are the session's targets reconciled by the recent-items store, which is keyed
      // on the signed-in user id.
      suggestions = recipientAdapter.reconcile(session.getTargets(),
          Collections.emptyList());
      messages = session.getTargets();
      error = null;
      refreshViews();
      // Text typed before the session existed is searched once the session is bound.
      if (!query.trim().isEmpty()) scheduleSearch();
    } catch (ProtocolException t) {
      error = t;
      loading = false;
      refreshViews();
    }
  }

  public final void showToast(int resId) {
    Context context = getContext();
    if (context != null) Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
  }

  /**
   * Swaps in fresher ForwardTarget objects, matched by conversationId, for entries already
   * selected or pending. Targets not selected or pending are never added.
   */
  public final void updateRecipients(List<ForwardTarget> targets) {
    for (ForwardTarget target : targets) {
      if (selectedMap.containsKey(target.conversationId)) {
        selectedMap.put(target.conversationId, target);
      }
      if (pendingRecipients == null) continue;
      for (int i = 0; i < pendingRecipients.size(); i++) {
        if (pendingRecipients.get(i).conversationId.equals(target.conversationId)) {
          pendingRecipients.set(i, target);
        }
      }
    }
    RecipientsComposer currentTask = sendTask;
    if (currentTask != null) {
      ArrayList<ForwardTarget> recipients = pendingRecipients;
      if (recipients != null) {
        // The panel's name and avatar entries are rebuilt from the updated list. That list came
        // non-empty from showSendPanel, and the loop above only replaces its elements.
        ArrayList<NamedValue> entries = toRecipientItems(recipients);
        if (entries.isEmpty()) {
          throw new IllegalArgumentException("recipients must not be empty");
        }
        currentTask.recipients = Helpers.unmodifiableCopy(entries);
        currentTask.refreshRecipients();
      }
    }
  }

  /**
   * Does nothing without a view. The status line follows a fixed priority: loading, then error,
   * then no matches for a typed query, then the intro text.
   */
  public final void refreshViews() {
    if (rootView == null || listAdapter == null) return;
    boolean empty = query.trim().isEmpty();
    // Suggestions appear in the panel bar only while the query is blank.
    List<ForwardTarget> rows = empty ? suggestions : Collections.emptyList();
    if (sendPanelController != null) sendPanelController.setItems(rows);
    hintText.setText(
        empty ? R.string.forward_recent_hint : R.string.forward_no_recent);
    listAdapter.setItems(messages, multiSelect,
        selectedMap.keySet());
    boolean resultsEmpty = messages.isEmpty();
    listView.setVisibility(resultsEmpty ? View.GONE : View.VISIBLE);
    emptyView.setVisibility(resultsEmpty ? View.VISIBLE : View.GONE);
    progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    // The empty view is reset to not clickable and the status to the secondary color on every
    // pass, so a previous login error's styling does not linger.
    emptyView.setClickable(false);
    statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.popo_text_secondary));
    if (loading) {
      statusText.setText(R.string.forward_loading);
    } else if (error != null) {
      statusText.setText(errorMessageId(error));
      // Only a category-4 error makes the empty view clickable and shows the status in the brand
      // color.
      boolean actionable = error.code.category == 4;
      emptyView.setClickable(actionable);
      if (actionable) {
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.popo_brand_primary));
      }
    } else if (!empty) {
      statusText.setText(R.string.forward_no_matches);
    } else {
      statusText.setText(R.string.forward_intro);
    }
    updateSelectionBar();
  }

  public final void updateSelectionBar() {
    if (rootView == null || listAdapter == null) return;
    actionText.setText(multiSelect ? R.string.common_cancel : R.string.common_multi_select);
    selectionBar.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
    // The count text is formatted with the current selection size and the cap of 9.
    countText.setText(getString(R.string.forward_selected,
        selectedMap.size(), 9));
    // Send needs at least one selection and no send already running.
    sendButton.setEnabled(!selectedMap.isEmpty() && !sending);
    listAdapter.setItems(messages, multiSelect,
        selectedMap.keySet());
  }

  /**
   * Opens only with a non-empty list, a bound session and source message, an existing view, no
   * send running and no panel already open.
   */
  public final void showSendPanel(List<ForwardTarget> targets) {
    if (targets.isEmpty() || sending || session == null
        || conversation == null || sendTask != null || getView() == null) {
      return;
    }
    // The list is copied so the panel and pendingRecipients do not share the caller's list.
    ArrayList<ForwardTarget> value = new ArrayList<>(targets);
    Message2 source = conversation;
    Context context = requireContext();
    DispatchTask3 confirm = new DispatchTask3(this, 20, source);
    CardPopupContainer preview = new CardPopupContainer(context);
    MessageType type = source.type;
    if (type == MessageType.TEXT && source.text != null) {
      preview.showText(source.text);
    } else {
      MediaAttachment media = source.media;
      // Images always get a media preview, but videos only when they have a thumbnail. The
      // thumbnail is used when present and the full URL otherwise.
      if ((type == MessageType.IMAGE || type == MessageType.VIDEO) && media != null
          && (type == MessageType.IMAGE || media.thumbnailUrl != null)) {
        boolean video = type == MessageType.VIDEO;
        String original = media.url;
        preview.showMedia(
            media.thumbnailUrl == null ? original : media.thumbnailUrl,
            original, media.width, media.height, video);
      } else if ((type == MessageType.FILE || type == MessageType.VIDEO) && media != null) {
        boolean video = type == MessageType.VIDEO;
        preview.showFile(media.size == null ? 0L : media.size.longValue(), media.fileName, video);
      } else if (type == MessageType.CONTACT && source.contact != null) {
        UserIdentity memberUser = source.contact;
        Context contactContext = preview.getContext();
        ContactRowView row = new ContactRowView(contactContext);
        row.avatar.setAvatar(memberUser.userId, memberUser.userHash);
        row.nameView.setText(memberUser.userId);
        // The contact row is 256 dp wide with wrap-content height and is centered in the card.
        int width = preview.dpToPx(256);
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(width, -2, 17);
        preview.addView(row, params);
      }
    }
    // Text previews get no click listener; the other types use the confirm task bound to the
    // source message.
    preview.setPreviewClickListener(source.type == MessageType.TEXT ? null : confirm);
    ViewGroup recipientContainer = (ViewGroup) requireView();
    ArrayList<NamedValue> entries = toRecipientItems(value);
    SheetAction dialogCallback = new SheetAction(this, value, 10, false);
    // The panel is attached to the fragment's root view, and pendingRecipients keeps the same list
    // so updateRecipients can refresh it.
    sendTask = new RecipientsComposer(this, recipientContainer, entries, preview, dialogCallback);
    pendingRecipients = value;
    sendTask.show(true);
  }

  /**
   * Builds one name-and-avatar entry per target, keeping the order of the targets.
   */
  public static ArrayList<NamedValue> toRecipientItems(ArrayList<ForwardTarget> targets) {
    ArrayList<NamedValue> entries = new ArrayList<NamedValue>(targets.size());
    for (ForwardTarget target : targets) {
      entries.add(new NamedValue(target.name, target.avatar));
    }
    return entries;
  }

  /**
   * Largest file the user may open from the preview card (ImFacade.getMediaLimit(FILE)); -1 when
   * unknown and 0 when files are disabled, and then the preview shows a toast instead.
   */
  public long attachmentLimit = -1;

  /**
   * A newer search reply for the current query came through the session's subscription (the
   * search was refreshed after a conversation changed): it replaces the shown targets.
   */
  public final void onSearchTargets(ConversationSnapshot2 snapshot) {
    // A reply arriving after the query was cleared is ignored, so the blank-query target list is
    // kept.
    if (query.trim().isEmpty()) return;
    loading = false;
    error = null;
    messages = snapshot.items;
    // Selected and pending targets are refreshed from the same reply, so the selection and the
    // panel show current names.
    updateRecipients(snapshot.items);
    refreshViews();
  }

}
