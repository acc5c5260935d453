/*
 * Routes the keyboard action key of a text field to one of several screens, chosen by kind, with
 * target holding that screen. Returning true consumes the action. Kind 0 returns true only when it
 * submits and kind 2 only when it sends, and every other kind consumes any action after starting
 * its search or submit.
 */
package app.auth;

import android.view.KeyEvent;
import android.widget.TextView;

import com.melnobex.host.TextEditActivity;

import app.chat2.MainThreadTask;
import app.ui.ConversationFragment;
import app.ui.FriendPickerFragment;
import app.ui.GroupMemberFragment;
import app.ui.GroupMemberPickerFragment;
import app.ui.ForwardFragment;
import app.ui.SearchFragment;
import app.ui.ConversationSearchFragment;
import app.ui.ShareFragment;
import app.ui.UsernameFragment;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object target;

    @Override
    public final boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        int i2 = this.kind;
        switch (i2) {
            case 0:
                TextEditActivity textEditActivity = (TextEditActivity) this.target;
                boolean z = false;
                // Only a single-line editor submits, and only on action code 6, which is
                // IME_ACTION_DONE. A multi-line editor returns false, so the key keeps its default
                // behaviour.
                if (!textEditActivity.multiLine && i == 6) {
                    textEditActivity.submit();
                    z = true;
                }
                return z;
            case 1:
                GroupMemberPickerFragment groupMemberPickerFragment = (GroupMemberPickerFragment) this.target;
                // Any pending search is cancelled before the immediate search runs.
                groupMemberPickerFragment.cancelPendingSearch();
                groupMemberPickerFragment.runSearch();
                return true;
            case 2:
                ConversationFragment conversationFragment = (ConversationFragment) this.target;
                boolean z2 = false;
                // Only action code 4, which is IME_ACTION_SEND, sends the typed message. Any other
                // action is passed on.
                if (i == 4) {
                    conversationFragment.sendTextMessage();
                    z2 = true;
                }
                return z2;
            case 3:
                ConversationSearchFragment conversationSearchFragment = (ConversationSearchFragment) this.target;
                // Ending the keyboard's composition first makes the text read next include any
                // word still being composed.
                conversationSearchFragment.searchInput.clearComposingText();
                // The scheduled flag is cleared and the committed text is stored as the query
                // before the search restarts.
                conversationSearchFragment.searchScheduled = false;
                String text = conversationSearchFragment.searchInput.getText().toString();
                conversationSearchFragment.query = text;
                conversationSearchFragment.restartSearch();
                return true;
            case 4:
                ForwardFragment searchFragment = (ForwardFragment) this.target;
                searchFragment.cancelPendingSearch();
                searchFragment.submitQuery();
                return true;
            case 5:
                ((UsernameFragment) this.target).submitUsername();
                return true;
            case 6:
                ((FriendPickerFragment) this.target).onQueryChanged();
                return true;
            case 7:
                ((GroupMemberFragment) this.target).performSearch();
                return true;
            case 8:
                ShareFragment shareFragment = (ShareFragment) this.target;
                // Any pending poll callback is removed from the handler and cleared, so only the
                // immediate submit runs.
                MainThreadTask pollTask = shareFragment.pollTask;
                if (pollTask != null) {
                    shareFragment.handler.removeCallbacks(pollTask);
                }
                shareFragment.pollTask = null;
                shareFragment.submitQuery();
                return true;
            // Kind 9 and any unlisted kind land here. They commit composition, store the text as
            // the query, retry the search and refresh the views.
            default:
                SearchFragment keywordSearchFragment = (SearchFragment) this.target;
                keywordSearchFragment.queryInput.clearComposingText();
                keywordSearchFragment.inputIdle = false;
                String queryText = keywordSearchFragment.queryInput.getText().toString();
                keywordSearchFragment.queryText = queryText;
                keywordSearchFragment.retrySearch();
                keywordSearchFragment.updateViews();
                return true;
        }
    }

    public EditorActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
