/*
 * Receives the outcome of a forward (type 0) or delete (any other type) request started from
 * GroupMemberFragment and updates that fragment. Both paths first clear readOnly so the screen
 * accepts input again, then report through a toast. A successful forward always backs out of the
 * screen; a successful delete backs out only when the response's hasMore flag is set, and
 * otherwise empties the selection and redraws.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import app.chat2.ConversationSnapshot;
import app.chat2.ProtocolException;
import app.chat2.ResultPair;
import com.melnobex.host.R;

public final class ResultCallback3 implements app.chat2.ResultCallback3 {
    public final GroupMemberFragment fragment;
    public final int type;

    public ResultCallback3(GroupMemberFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Object result) {
        switch (type) {
            case 0: {
                ResultPair response = (ResultPair) result;
                GroupMemberFragment state = fragment;
                state.readOnly = false;
                // getContext returns null once the fragment is detached, so the toast is skipped
                // rather than crashing; getActivity is checked the same way before the back press.
                Context context = state.getContext();
                if (context != null) {
                    // The label is built from two counts, the sizes of items and extras; for
                    // example, 3 items and 1 extra pass 3 and 1 into the format.
                    String message = ViewUtils.buildCountLabel(context, R.string.message_forward_success,
                            response.items.size(), response.extras.size());
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                if (state.getActivity() != null) {
                    state.getActivity().getOnBackPressedDispatcher().onBackPressed();
                }
                return;
            }
            default: {
                ConversationSnapshot response = (ConversationSnapshot) result;
                GroupMemberFragment state = fragment;
                state.readOnly = false;
                Context context = state.getContext();
                if (context != null) {
                    String message = ViewUtils.buildCountLabel(context, R.string.message_delete_success,
                            response.conversations.size(), response.archived.size());
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                if (response.hasMore) {
                    if (state.getActivity() != null) {
                        state.getActivity().getOnBackPressedDispatcher().onBackPressed();
                    }
                } else {
                    // Both the item list and the id set are cleared so they stay consistent before
                    // refreshUi redraws the now empty selection.
                    SelectionStore selection = state.selection;
                    selection.selectedItems.clear();
                    selection.selectedIds.clear();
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
                GroupMemberFragment state = fragment;
                state.readOnly = false;
                // An error category of 4 maps to the session-offline message; any other category
                // gets the operation's own failure text, and the screen is refreshed either way.
                boolean terminal = exception.code.category == 4;
                state.showToast(terminal ? R.string.session_offline : R.string.message_forward_failed);
                state.refreshUi();
                return;
            }
            default: {
                GroupMemberFragment state = fragment;
                state.readOnly = false;
                boolean terminal = exception.code.category == 4;
                state.showToast(terminal ? R.string.session_offline : R.string.message_delete_failed);
                state.refreshUi();
                return;
            }
        }
    }

}
