/*
 * Handles two buttons on the friend picker. Action 0 starts group creation with the selected
 * contacts, and any other action goes back. Creation sets busy and refreshes the UI before calling
 * createGroup with a ChatSdkDispatcher of kind 27 as the callback. A ProtocolException thrown from
 * that call clears busy, shows a toast and refreshes again.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import app.chat2.ChatSdkDispatcher;
import app.chat2.ProtocolException;
import com.melnobex.host.R;

public final class GroupCreateClickListener implements View.OnClickListener {
  public final int action;
  public final FriendPickerFragment fragment;

  public GroupCreateClickListener(FriendPickerFragment fragment, int action) {
    this.action = action;
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    switch (action) {
      case 0: {
        var fragment = this.fragment;
        if (fragment.busy || fragment.contactCardMode) {
          return;
        }
        var store = fragment.selectionStore;
        var createSession = fragment.groupCreator;
        // Nothing happens with no selection or no group creator session.
        if (store.selectedIds.isEmpty() || createSession == null) {
          return;
        }
        // The id is generated only while the field is null, so a repeated tap after a thrown
        // failure sends the same id.
        if (fragment.requestId == null) {
          fragment.requestId = "group-create-" + UUID.randomUUID();
        }
        // Setting busy before the call makes the check at the top ignore further taps until busy
        // is cleared.
        fragment.busy = true;
        fragment.refreshUi();
        try {
          createSession.createGroup(
              fragment.requestId,
              new ArrayList<>(store.selectedKeys()),
              new ChatSdkDispatcher(27, (Object) fragment));
        } catch (ProtocolException e) {
          fragment.busy = false;
          var context = fragment.getContext();
          if (context != null) {
            Toast.makeText(context, R.string.msg_groupCreateFailed, Toast.LENGTH_SHORT).show();
          }
          fragment.refreshUi();
        }
        return;
      }
      default:
        // Back is ignored while a creation is in progress.
        if (!fragment.busy) {
          fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
        return;
    }
  }
}
