package app.auth;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;

import com.melnobex.host.HostTextEditPage;
import com.melnobex.host.LoginActivity;
import com.melnobex.host.TextEditActivity;
import com.melnobex.sdk.ui.DirectorySelectionSearchView;
import com.melnobex.sdk.ui.PopoTextEditPage;

import java.util.Collections;

import app.chat2.MainThreadTask;

import app.ui.ConversationFragment;
import app.ui.ConversationSearchFragment;
import app.ui.DelayedKeyboardTask;
import app.ui.ForwardFragment;
import app.ui.InputTask;
import app.ui.FriendPickerFragment;
import app.ui.GroupChatFragment;
import app.ui.GroupEditFragment;
import app.ui.GroupMemberFragment;
import app.ui.GroupMemberPickerFragment;
import app.ui.MentionSpan;
import app.ui.ViewUtils;
import app.ui.RecipientsComposer;
import app.ui.RemarkEditFragment;
import app.ui.SearchFragment;
import app.ui.ShareFragment;
import app.ui.UsernameFragment;

/**
 * {@link android.text.TextWatcher} 的统一实现，按 {@code mode} 将文本变化转发到目标对象。
 */
public final class EditTextWatcher implements TextWatcher {

    public final int mode;
    public final Object target;

    public EditTextWatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                return;
            case 3:
                if (editable.length() > 0) {
                    ((DirectorySelectionSearchView) target).clearPendingRemoval();
                }
                return;
            case 4:
                return;
            case 5:
                dropBrokenMentionSpans(editable);
                return;
            case 6:
                searchConversations(editable);
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                break;
            default:
                searchAll(editable);
                break;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0: ((HostTextEditPage) target).updateCounter(); return;
            case 1: ((LoginActivity) target).updateSubmitEnabled(); return;
            case 2: ((TextEditActivity) target).updateSubmitState(); return;
            case 3: return;
            case 4: searchGroupMemberPicker(s); return;
            case 5: trackMentionTrigger(s, start, before, count); return;
            case 6: break;
            case 7: searchForwardTargets(s); break;
            case 8: ((RemarkEditFragment) target).updateSubmitState(); return;
            case 9: resetUsernameCheck(s); return;
            case 10: searchFriends(s); return;
            case 11: searchGroupMembers(s); return;
            case 12: scheduleGroupChatRefresh(); return;
            case 13: ((GroupEditFragment) target).updateSubmitState(); return;
            case 14: resizeRecipientsInput(s); return;
            case 15: searchShareTargets(s); return;
            case 16: ((PopoTextEditPage) target).updateState(); return;
            default: return;
        }
    }

    private void scheduleGroupChatRefresh() {
        GroupChatFragment fragment = (GroupChatFragment) target;
        if (fragment.pendingRefresh != null) {
            fragment.handler.removeCallbacks(fragment.pendingRefresh);
        }
        fragment.pendingRefresh = new MainThreadTask(29, fragment);
        fragment.handler.postDelayed(fragment.pendingRefresh, 300L);
    }

    private void searchShareTargets(CharSequence s) {
        ShareFragment fragment = (ShareFragment) target;
        fragment.query = s.toString();
        fragment.requestId++;
        if (fragment.pollTask != null) {
            fragment.handler.removeCallbacks(fragment.pollTask);
        }
        fragment.pollTask = null;
        if (fragment.session != null) {
            fragment.session.resource.resetSession();
        }
        fragment.error = null;
        if (fragment.query.trim().isEmpty()) {
            fragment.sending = false;
            fragment.results = fragment.session == null
                    ? Collections.emptyList()
                    : fragment.session.recipients;
            fragment.updateUi();
        } else {
            fragment.sending = true;
            fragment.results = Collections.emptyList();
            fragment.updateUi();
            fragment.pollTask = new MainThreadTask(17, fragment);
            fragment.handler.postDelayed(fragment.pollTask, 250L);
        }
    }

    private void searchFriends(CharSequence s) {
        FriendPickerFragment fragment = (FriendPickerFragment) target;
        fragment.query = s.toString().trim();
        fragment.searchSequence++;
        fragment.cancelPendingSearch();
        if (fragment.imSession != null) {
            fragment.imSession.resetSession();
        }
        fragment.searchResults = null;
        fragment.lastError = null;
        if (fragment.query.isEmpty()) {
            fragment.searching = false;
        } else if (ViewUtils.isSearchable(fragment.directoryState)) {
            fragment.searchResults = ViewUtils.filterMembers(fragment.directoryState,
                    fragment.query);
            fragment.searching = false;
        } else {
            fragment.searchResults = ViewUtils.filterMembers(fragment.directoryState,
                    fragment.query);
            fragment.searching = fragment.imSession != null;
            if (fragment.imSession != null) {
                fragment.pendingSearch = new MainThreadTask(12, fragment);
                fragment.mainHandler.postDelayed(fragment.pendingSearch, 250L);
            }
        }
        fragment.refreshUi();
    }

    private void searchGroupMembers(CharSequence s) {
        GroupMemberFragment fragment = (GroupMemberFragment) target;
        fragment.searchQuery = s.toString().trim();
        fragment.searchSerial++;
        fragment.cancelPendingSearch();
        fragment.searchResults = null;
        fragment.lastError = null;
        if (fragment.searchSource != null) {
            fragment.searchSource.resetSession();
        }
        if (fragment.searchQuery.isEmpty()) {
            fragment.searching = false;
        } else if (ViewUtils.isSearchable(fragment.pageState)) {
            fragment.searchResults = ViewUtils.filterMembers(fragment.pageState,
                    fragment.searchQuery);
            fragment.searching = false;
        } else {
            fragment.searching = true;
            fragment.pendingSearch = new MainThreadTask(13, fragment);
            fragment.mainHandler.postDelayed(fragment.pendingSearch, 250L);
        }
        fragment.refreshUi();
    }

    private void resizeRecipientsInput(CharSequence s) {
        String keyword = s.toString();
        int lines = 0;
        for (String line : keyword.split("\n", -1)) {
            lines += Math.max(1, (line.length() + 21) / 22);
        }
        lines = Math.min(4, Math.max(1, lines));
        RecipientsComposer composer = (RecipientsComposer) target;
        int height = composer.toPx(20 * lines + 24);
        ViewGroup.LayoutParams params = composer.input.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            composer.input.setLayoutParams(params);
        }
    }

    private void searchConversations(Editable editable) {
        String text = editable.toString();
        boolean composing = BaseInputConnection.getComposingSpanStart(editable) >= 0;
        ConversationSearchFragment fragment = (ConversationSearchFragment) target;
        boolean sameText = text.equals(fragment.query);
        boolean sameComposing = composing == fragment.noMatches;
        if (fragment.clearButton != null) {
            fragment.clearButton.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (sameText && sameComposing) {
            return;
        }
        fragment.noMatches = composing;
        fragment.query = text;
        fragment.searchSequence++;
        fragment.cancelPendingSearch();
        fragment.searchScheduled = false;
        if (fragment.session != null) {
            fragment.session.invalidate();
        }
        fragment.results = Collections.emptyList();
        fragment.lastQuery = null;
        fragment.hasMore = false;
        fragment.searching = false;
        fragment.lastError = null;
        if (fragment.query.trim().isEmpty() || fragment.noMatches) {
            fragment.loading = false;
            fragment.updateUi();
            return;
        }
        if (ViewUtils.hasMinimumSearchLength(fragment.query.trim())) {
            fragment.loading = false;
            fragment.searchScheduled = true;
            fragment.updateUi();
            fragment.cancelPendingSearch();
            fragment.pendingSearchTask = new InputTask(fragment, 0);
            fragment.handler.postDelayed(fragment.pendingSearchTask, 800L);
        } else {
            fragment.loading = false;
            fragment.updateUi();
        }
    }

    private void searchAll(Editable editable) {
        String text = editable.toString();
        boolean composing = BaseInputConnection.getComposingSpanStart(editable) >= 0;
        SearchFragment fragment = (SearchFragment) target;
        boolean sameText = text.equals(fragment.queryText);
        boolean sameComposing = composing == fragment.inputIdle;
        if (fragment.clearButton != null) {
            fragment.clearButton.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (sameText && sameComposing) {
            return;
        }
        fragment.inputIdle = composing;
        fragment.queryText = text;
        fragment.results = null;
        fragment.error = null;
        fragment.searchSeq++;
        fragment.requestSeq++;
        fragment.avatarsLoading = false;
        fragment.cancelPendingSearch();
        fragment.suggestionsLoading = false;
        if (fragment.session != null) {
            fragment.session.resetSession();
        }
        if (fragment.queryText.trim().isEmpty()) {
            fragment.searching = false;
            fragment.updateViews();
            return;
        }
        if (fragment.inputIdle) {
            fragment.searching = false;
            fragment.updateViews();
            return;
        }
        if (!ViewUtils.hasMinimumSearchLength(fragment.queryText.trim())) {
            fragment.searching = false;
            fragment.updateViews();
            return;
        }
        fragment.searching = false;
        fragment.suggestionsLoading = true;
        fragment.updateViews();
        fragment.cancelPendingSearch();
        fragment.pendingSearch = new DelayedKeyboardTask(fragment, 1);
        fragment.mainHandler.postDelayed(fragment.pendingSearch, 800L);
    }

    private void searchGroupMemberPicker(CharSequence s) {
        String query = s.toString().trim();
        GroupMemberPickerFragment fragment = (GroupMemberPickerFragment) target;
        fragment.searchText = query;
        fragment.updatePickerItems();
        fragment.cancelPendingSearch();
        fragment.pendingSearch = new MainThreadTask(3, fragment);
        fragment.searchHandler.postDelayed(fragment.pendingSearch, 300L);
    }

    private void resetUsernameCheck(CharSequence s) {
        UsernameFragment fragment = (UsernameFragment) target;
        fragment.clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
        if (fragment.username == null || fragment.username.contentEquals(s)) {
            return;
        }
        fragment.availability = null;
        fragment.username = null;
        fragment.lastError = null;
        fragment.updateViewState();
    }

    private void trackMentionTrigger(CharSequence s, int start, int before, int count) {
        ConversationFragment fragment = (ConversationFragment) target;
        fragment.onComposerTextChanged();
        fragment.updateComposerState();
        int handled = fragment.handledMentionPosition;
        if (handled >= 0 && (s == null || handled >= s.length()
                || s.charAt(fragment.handledMentionPosition) != '@')) {
            fragment.handledMentionPosition = -1;
        }
        // 刚输入单个 '@' 时记录其位置
        if (!fragment.suppressMention && !fragment.insertingMention && before == 0 && count == 1
                && s != null && start < s.length() && s.charAt(start) == '@') {
            fragment.mentionAtIndex = start;
            if (start != fragment.handledMentionPosition) {
                fragment.uiHandler.post(fragment.showMentionPicker);
            }
        }
    }

    private void searchForwardTargets(CharSequence s) {
        ForwardFragment fragment = (ForwardFragment) target;
        fragment.query = s.toString();
        fragment.clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
        fragment.error = null;
        fragment.requestId++;
        fragment.cancelPendingSearch();
        if (fragment.session != null) {
            fragment.session.invalidate();
        }
        if (fragment.query.trim().isEmpty()) {
            fragment.loading = false;
            fragment.messages = fragment.session == null
                    ? Collections.emptyList()
                    : fragment.session.getTargets();
            fragment.refreshViews();
            return;
        }
        fragment.loading = true;
        fragment.messages = Collections.emptyList();
        fragment.refreshViews();
        fragment.scheduleSearch();
    }

    private void dropBrokenMentionSpans(Editable editable) {
        ConversationFragment fragment = (ConversationFragment) target;
        MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);
        for (MentionSpan span : spans) {
            int start = editable.getSpanStart(span);
            int end = editable.getSpanEnd(span);
            String mention = "@" + span.username;
            if (start < 0 || end <= start || end > editable.length()
                    || !mention.contentEquals(editable.subSequence(start, end))) {
                editable.removeSpan(span);
            }
        }
        fragment.syncDraftToSession(editable);
    }

}
