/*
 * Screen that sends content shared in through an Intent to a chosen chat target. onCreate takes
 * the Intent from the arguments. onViewCreated binds the views and, if no session exists yet and
 * loading is still pending, hands a copy of the Intent to a background task through
 * loadSharedItems. Typed queries go through submitQuery, whose results arrive through a
 * SessionTask tagged with requestId. Picking a target in accept opens a RecipientsComposer that
 * previews the items. The fields pending, sending, error, errorMessage, results, suggestions and
 * query drive updateUi, which is called after they change.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.EditTextWatcher;
import app.auth.EditorActionListener;
import app.chat2.CacheStore;
import app.chat2.ChatSdkDispatcher;
import app.chat2.ErrorCode;
import app.chat2.ForwardTarget;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.MessageType;
import app.chat2.ProtocolException;
import app.chat2.ShareContent;
import app.chat2.ShareSession;
import app.session.SessionTask;
import app.dispatch.DispatchTask;
import com.melnobex.host.R;
import androidx.core.content.ContextCompat;

import com.melnobex.sdk.ui.PageHeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ShareFragment
        extends Fragment implements FileCallback {

    /**
     * Argument key under which onCreate reads back the shared Intent.
     */
    private static final String ARG_SHARE_INTENT = "im.share.intent";

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Added to searchInput in onViewCreated and removed in onDestroyView, so one instance is
     * reused across view recreations.
     */
    public final EditTextWatcher textWatcher = new EditTextWatcher(15, this);

    /**
     * This and the view references below are set in onViewCreated and nulled in onDestroyView.
     * updateUi returns early while contentView or adapter is null.
     */
    public View contentView;

    public EditText searchInput;

    public View searchBar;

    public LinearLayout chipLayout;

    public RecentTargetsBar menuHandler;

    public TextView hintText;

    public RecyclerView recyclerView;

    public View retryView;

    public ProgressBar progressBar;

    public TextView messageText;

    public GroupMemberAdapter adapter;

    /**
     * The open composer, if any, outlives the view. onDestroyView only dismisses it, onViewCreated
     * reattaches it, and onDestroy dismisses and clears it. accept refuses new targets while it is
     * set.
     */
    public RecipientsComposer dialog;

    /**
     * Closed and cleared in onDestroy. submitQuery does nothing while it is null.
     */
    public ShareSession session;

    public MainThreadTask pollTask;

    public Intent shareIntent;

    public File tempFile;

    public List<ShareContent> items = Collections.emptyList();

    public List<ForwardTarget> suggestions = Collections.emptyList();

    /**
     * Hits for the current query. They are cleared when a new search starts or an error is shown.
     */
    public List<ForwardTarget> results = Collections.emptyList();

    public String query = "";

    /**
     * Stamp of the newest search. Both submitQuery and onDestroyView increase it, so a reply
     * carrying an older stamp no longer equals it.
     */
    public long requestId;

    public boolean sending;

    public boolean finished;

    public ProtocolException error;

    public String errorMessage;

    /**
     * True from creation until loading ends, and showError clears it. While it is true, updateUi
     * shows the loading message and accept ignores targets.
     */
    public boolean pending = true;

    public ShareFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // API 33 and later use the typed getParcelable overload; older releases use the untyped
        // one with a cast. Without arguments the Intent stays null, and loadSharedItems then
        // reports INVALID_ARGUMENT.
        shareIntent = arguments == null ? null
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? arguments.getParcelable(ARG_SHARE_INTENT, Intent.class)
                : (Intent) arguments.getParcelable(ARG_SHARE_INTENT);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Wrapping the inflated layout in a FrameLayout makes the root view a ViewGroup.
        // onViewCreated and accept cast the root to ViewGroup when attaching the composer.
        FrameLayout wrapper = new FrameLayout(requireContext());
        inflater.inflate(2131558476, wrapper, true);
        return wrapper;
    }

    @Override
    public void onDestroy() {
        // Tears down the composer, then the session, then the temporary file, clearing each
        // reference.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        if (session != null) {
            session.close();
        }
        session = null;
        ShareHelper2.deleteRecursively(tempFile);
        tempFile = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops any queued pollTask. The requestId increment right after makes replies to searches
        // already in flight stale.
        if (pollTask != null) {
            handler.removeCallbacks(pollTask);
        }
        pollTask = null;
        requestId++;
        if (searchInput != null) {
            searchInput.removeTextChangedListener(textWatcher);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        // Dismissed but not cleared, so onViewCreated can show the same composer again.
        if (dialog != null) {
            dialog.dismiss();
        }
        contentView = null;
        searchInput = null;
        searchBar = null;
        chipLayout = null;
        menuHandler = null;
        hintText = null;
        recyclerView = null;
        retryView = null;
        progressBar = null;
        messageText = null;
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        contentView = view.findViewById(R.id.share_content);
        PageHeaderView header = view.findViewById(R.id.share_header);
        searchInput = view.findViewById(R.id.share_search_input);
        searchBar = view.findViewById(R.id.share_search_bar);
        chipLayout = view.findViewById(R.id.share_selected_layout);
        menuHandler = new RecentTargetsBar(
                requireContext(), searchBar, chipLayout, new DelegatingListener(this));
        hintText = view.findViewById(R.id.share_hint_text);
        recyclerView = view.findViewById(R.id.share_recipient_list);
        retryView = view.findViewById(R.id.share_retry_layout);
        progressBar = view.findViewById(R.id.share_progress_view);
        messageText = view.findViewById(R.id.share_message_text);
        adapter = new GroupMemberAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);
        searchInput.setFilters(new InputFilter[]{
                new MaxLengthFilter(80)});
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnEditorActionListener(
                new EditorActionListener(8, this));
        header.setBottomDividerVisible(false);
        header.getNavigationTextView().setOnClickListener(
                new ActionBarClickListener(this, 0));
        retryView.setOnClickListener(
                new ActionBarClickListener(this, 1));
        ViewUtils.applyWindowInsetPadding(
                contentView, 2131099757, 2131099764, false);
        updateUi();
        if (dialog != null) {
            // Attach the still open composer to the recreated view without animation
            dialog.parent = (ViewGroup) view;
            dialog.dismissing = false;
            dialog.dismissed = false;
            dialog.show(false);
        }
        // Loads only once. An existing session, or a cleared pending flag as after showError,
        // prevents a reload when the view is recreated.
        if (session == null && pending) {
            loadSharedItems();
        }
    }

    public void submitQuery() {
        pollTask = null;
        ShareSession current = session;
        String currentQuery = query.trim();
        // Returns without touching state when there is no session, the trimmed query is blank, or
        // sharing is finished.
        if (current == null || currentQuery.isEmpty() || finished) {
            return;
        }
        // Each search takes a new stamp and clears old results before it starts, so the list shows
        // the searching state.
        long currentRequestId = ++requestId;
        sending = true;
        error = null;
        results = Collections.emptyList();
        updateUi();
        try {
            SessionTask task = new SessionTask(
                    this,
                    currentRequestId,
                    currentQuery,
                    19);
            // Checks under the session's lock that it is still open. A closed session becomes a
            // CANCELLED ProtocolException, handled by the catch below.
            synchronized (current.lock) {
                if (!current.open) {
                    throw new ProtocolException(ErrorCode.CANCELLED, "Share session is closed");
                }
            }
            // The reply is delivered to the SessionTask built above, which carries this request's
            // stamp.
            current.resource.search(currentQuery, new ChatSdkDispatcher(21, task));
        } catch (ProtocolException e) {
            // The failure is applied only while this request's stamp is still the newest.
            if (currentRequestId == requestId) {
                sending = false;
                error = e;
                updateUi();
            }
        }
    }

    public void showError(@NonNull ProtocolException e, @Nullable String message) {
        // Ends loading and searching at once. Clearing pending also stops onViewCreated from
        // reloading.
        pending = false;
        sending = false;
        error = e;
        errorMessage = message;
        results = Collections.emptyList();
        updateUi();
    }

    @Override
    public void accept(@NonNull ForwardTarget target) {
        // Ignores picks while items load, a search runs, sharing is finished, or a composer is
        // already open.
        if (pending || sending || finished || dialog != null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        searchInput.clearFocus();
        CardPopupContainer content;
        // A single item is previewed by its type. If that type's field is null, or the type is
        // none of these four, the card stays empty.
        if (items.size() == 1) {
            content = new CardPopupContainer(requireContext());
            ShareContent item = items.get(0);
            if (item.type == MessageType.TEXT && item.text != null) {
                content.showText(item.text);
            } else if (item.type == MessageType.IMAGE && item.localUri != null) {
                content.showMedia(item.localUri, item.localUri,
                        null, null, false);
            } else if (item.type == MessageType.VIDEO && item.thumbnailUri != null) {
                content.showMedia(item.thumbnailUri, item.thumbnailUri,
                        null, null, false);
            } else if (item.type == MessageType.FILE && item.fileName != null) {
                content.showFile(item.size, item.fileName, false);
            }
            content.setPreviewClickListener(null);
        } else {
            // With several items, each type is counted and one phrase per present type is joined
            // with "、". For example, two images and one file give the image phrase with 2 and the
            // file phrase with 1; text adds a phrase without a count.
            Map<MessageType, Integer> counts = new EnumMap<>(MessageType.class);
            for (ShareContent item : items) {
                if (item.type == MessageType.TEXT) {
                    counts.merge(MessageType.TEXT, 1, Integer::sum);
                } else if (item.type == MessageType.IMAGE) {
                    counts.merge(MessageType.IMAGE, 1, Integer::sum);
                } else if (item.type == MessageType.VIDEO) {
                    counts.merge(MessageType.VIDEO, 1, Integer::sum);
                } else if (item.type == MessageType.FILE) {
                    counts.merge(MessageType.FILE, 1, Integer::sum);
                }
            }
            List<String> summaryParts = new ArrayList<>();
            Integer textCount = counts.get(MessageType.TEXT);
            if (textCount != null && textCount > 0) {
                summaryParts.add(getString(2131821231));
            }
            Integer imageCount = counts.get(MessageType.IMAGE);
            if (imageCount != null && imageCount > 0) {
                summaryParts.add(getString(2131821230, imageCount));
            }
            Integer videoCount = counts.get(MessageType.VIDEO);
            if (videoCount != null && videoCount > 0) {
                summaryParts.add(getString(2131821232, videoCount));
            }
            Integer fileCount = counts.get(MessageType.FILE);
            if (fileCount != null && fileCount > 0) {
                summaryParts.add(getString(2131821229, fileCount));
            }
            String summary = TextUtils.join("、", summaryParts);
            content = new CardPopupContainer(requireContext());
            content.showText(summary);
            content.setPreviewClickListener(null);
        }
        // Setting dialog also blocks further picks in accept until dialog is cleared.
        dialog = new RecipientsComposer(
                this,
                (ViewGroup) requireView(),
                Collections.singletonList(new NamedValue(target.name, target.avatar)),
                content,
                new SheetAction(this, target, 16, false));
        dialog.show(true);
    }

    public void loadSharedItems() {
        // Without an Intent there is nothing to load, so the screen goes straight to the error
        // state.
        if (shareIntent == null) {
            showError(new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Share intent is missing"), null);
            return;
        }
        Context context = requireContext();
        Intent intent = shareIntent;
        DelegatingListener listener = new DelegatingListener(this);
        ExecutorService executor = ShareHelper2.executor;
        Context applicationContext = context.getApplicationContext();
        // The background task gets a copy of the Intent and the application context rather than
        // the fragment. Its outcome comes back through a DelegatingListener that wraps this
        // fragment.
        Intent intentCopy = new Intent(intent);
        executor.execute(new DispatchTask(applicationContext, intentCopy, listener, 23));
    }

    public void updateUi() {
        // Does nothing without a view. State changed meanwhile is drawn by the updateUi call in
        // onViewCreated.
        if (contentView == null || adapter == null) {
            return;
        }
        boolean emptyQuery = query.trim().isEmpty();
        // Suggestions appear only for an empty query, and only once a session exists.
        List<ForwardTarget> menuItems = emptyQuery && session != null
                ? suggestions : Collections.emptyList();
        if (menuHandler != null) {
            menuHandler.setItems(menuItems);
        }
        hintText.setText(emptyQuery
                ? 2131821241
                : 2131821245);
        adapter.setItems(results, false, Collections.emptySet());
        // The list shows only when there are results and no load or search is running; otherwise
        // retryView takes its place.
        boolean hasResults = !results.isEmpty() && !pending && !sending;
        recyclerView.setVisibility(hasResults ? View.VISIBLE : View.GONE);
        retryView.setVisibility(hasResults ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(pending || sending ? View.VISIBLE : View.GONE);
        // Clickability and message color are reset on every pass so an earlier error state does
        // not linger.
        retryView.setClickable(false);
        messageText.setTextColor(ContextCompat.getColor(requireContext(), 2131099768));
        // Message priority is loading, then searching, then error, then a non-empty query without
        // results, then the idle text.
        if (pending) {
            messageText.setText(2131821240);
        } else if (sending) {
            messageText.setText(2131821246);
        } else if (error != null) {
            // A message passed to showError takes precedence over the one derived from the error
            // code.
            if (errorMessage == null) {
                messageText.setText(errorToMessageId(error));
            } else {
                messageText.setText(errorMessage);
            }
            // Errors in category 4 make retryView clickable and recolor the message.
            boolean reconnecting = error.code.category == 4;
            retryView.setClickable(reconnecting);
            if (reconnecting) {
                messageText.setTextColor(ContextCompat.getColor(requireContext(), 2131099791));
            }
        } else if (!emptyQuery) {
            messageText.setText(2131821243);
        } else {
            messageText.setText(2131821233);
        }
    }

    public String buildSizeLimitMessage(@NonNull List<ShareContent> value) throws ProtocolException {
        // Returns the message for the first image, video or file larger than its type's limit from
        // ImFacade.getMediaLimit, and the message names that limit. Text items are skipped, and
        // null means every item fits.
        for (ShareContent item : value) {
            MessageType type = item.type;
            if (type != MessageType.IMAGE
                    && type != MessageType.VIDEO
                    && type != MessageType.FILE) {
                continue;
            }
            long limit = ImFacade.getMediaLimit(type);
            if (item.size > limit) {
                String sizeText = ViewUtils.formatFileSize(limit);
                if (type == MessageType.IMAGE) {
                    return getString(2131821236, sizeText);
                } else if (type == MessageType.VIDEO) {
                    return getString(2131821249, sizeText);
                }
                return getString(2131821235, sizeText);
            }
        }
        return null;
    }

    public static int errorToMessageId(
            @NonNull ProtocolException error) {
        // Category 4 is checked before the ordinal, so all such errors get the same message
        // whatever their ordinal.
        if (error.code.category == 4) {
            return 2131821239;
        }
        // The remaining codes are grouped by enum ordinal, so reordering the error code enum
        // changes which message a code maps to.
        return switch (error.code.ordinal()) {
            case 3, 4, 5, 6, 11, 16, 17, 18 -> 2131821238;
            case 14 -> 2131821237;
            default -> 2131821234;
        };
    }

    /** The recent send targets of this account (RecentItemStore kind 0), once the items loaded. */
    public RecentItemStore listener;

    /** Whether results may still be shown: the fragment is attached and has its view. */
    public boolean isActive() {
        return isAdded() && getView() != null;
    }
}
