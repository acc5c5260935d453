package app.ui;

import com.melnobex.host.R;

import android.content.Context;
import android.widget.Toast;

import app.chat2.ConversationSnapshot;
import app.chat2.CacheStore;
import app.chat2.ProtocolException;
import app.chat2.ResultListener;
import app.chat2.ResultPair;

/**
 * Type 0 handles forward results. Every other type handles delete results.
 */
public final class ResultCallback3 implements ResultListener {
    public final ConversationFragment2 fragment;
    public final int type;

    public ResultCallback3(ConversationFragment2 fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Object result) {
        switch (type) {
            case 0: {
                ResultPair response = (ResultPair) result;
                ConversationFragment2 state = fragment;
                // readOnly is cleared first on success and failure alike, so the screen never
                // stays locked after a reply.
                state.readOnly = false;
                // The message takes two counts, for example 3 items and 1 extra.
                String message = ViewUtils.formatCounts(state.S(), R.string.message_forward_success,
                        response.items.size(), response.extras.size());
                Context context = state.m();
                // No context means no toast, but the follow-up steps below still run.
                if (context != null) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                state.Q().i().b();
                return;
            }
            default: {
                ConversationSnapshot response = (ConversationSnapshot) result;
                ConversationFragment2 state = fragment;
                state.readOnly = false;
                String message = ViewUtils.formatCounts(state.S(), R.string.message_delete_success,
                        response.conversations.size(), response.archived.size());
                Context context = state.m();
                if (context != null) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                // When more remain, the same follow-up as forwarding runs. Otherwise the
                // selection's entries and keys are emptied before redrawing.
                if (response.hasMore) {
                    state.Q().i().b();
                } else {
                    CacheStore selection = state.selection;
                    selection.entries.clear();
                    selection.keys.clear();
                    state.refreshUi();
                }
                return;
            }
        }
    }

    @Override
    public final void onFailure(ProtocolException exception) {
        switch (type) {
            case 0: {
                ConversationFragment2 state = fragment;
                state.readOnly = false;
                // Error code 4 shows the offline message instead of the operation-specific
                // failure.
                boolean terminal = exception.code.value == 4;
                state.showToast(terminal ? R.string.session_offline : R.string.message_forward_failed);
                state.refreshUi();
                return;
            }
            default: {
                ConversationFragment2 state = fragment;
                state.readOnly = false;
                boolean terminal = exception.code.value == 4;
                state.showToast(terminal ? R.string.session_offline : R.string.message_delete_failed);
                state.refreshUi();
                return;
            }
        }
    }

}
