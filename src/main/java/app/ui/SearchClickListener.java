/*
 * Click listener for SearchFragment whose action code picks the behaviour. Action 0 clears and
 * focuses the query field, 1 submits the trimmed query as a request, 2 goes back, 3 retries when
 * the last error had category 4 and the query is not blank, and any other value clears the stored
 * recent names. Submissions are refused while one is running, and each is tagged with the next
 * requestSeq, which both RequestCallback and the failure path receive.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Collections;

import app.chat2.FriendRequestCenter;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;

public final class SearchClickListener implements View.OnClickListener {
   public final int action;
   public final SearchFragment fragment;

   public SearchClickListener(SearchFragment fragment, int action) {
      this.action = action;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      switch (action) {
         case 0:
            SearchFragment fragment = this.fragment;
            fragment.queryInput.setText("");
            fragment.queryInput.requestFocus();
            return;
         case 1:
            fragment = this.fragment;
            // Ignored while a request is running or when the query is blank after trimming.
            if (!fragment.searching) {
               String query = fragment.queryText.trim();
               if (!query.isEmpty()) {
                  FriendRequestCenter center = fragment.store;
                  // The FriendRequestCenter is opened lazily and kept in fragment.store; if
                  // opening fails, an error dialog is shown and nothing is sent.
                  if (center == null) {
                     try {
                        center = ImFacade.openFriendRequests();
                        fragment.store = center;
                     } catch (ProtocolException e) {
                        fragment.showErrorDialog(SearchFragment.errorMessage(e));
                        return;
                     }
                  }
                  Context context = fragment.getContext();
                  if (context != null && fragment.queryInput != null) {
                     InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService("input_method");
                     if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(fragment.queryInput.getWindowToken(), 0);
                     }
                  }
                  // Recents are refreshed and the fragment is marked as searching before sending,
                  // so the hint already reflects the pending request.
                  fragment.refreshRecents();
                  fragment.searching = true;
                  // Example: with requestSeq at 4, this request gets 5, and its callback is
                  // created with 5.
                  long seq = fragment.requestSeq + 1L;
                  fragment.requestSeq = seq;
                  fragment.updateHint();

                  try {
                     center.sendRequest(query, new RequestCallback(fragment, seq, query, 1));
                  } catch (ProtocolException e) {
                     // Only the latest request may reset the searching state.
                     if (seq == fragment.requestSeq) {
                        fragment.searching = false;
                        fragment.updateHint();
                        fragment.showErrorDialog(SearchFragment.errorMessage(e));
                     }
                  }
               }
            }
            return;
         case 2:
            this.fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return;
         case 3:
            fragment = this.fragment;
            ProtocolException error = fragment.error;
            if (error != null && error.code.category == 4 && !fragment.queryText.trim().isEmpty()) {
               fragment.runSearch();
            }
            return;
         default:
            fragment = this.fragment;
            RecentItemStore recents = fragment.recents;
            if (recents != null) {
               // apply() writes the removal to SharedPreferences asynchronously, while recentNames
               // is emptied at once.
               recents.prefs.edit().remove(recents.key).apply();
               fragment.recentNames = Collections.emptyList();
               // Views are redrawn only while the trimmed query is empty.
               if (fragment.queryText.trim().isEmpty()) {
                  fragment.updateViews();
               }
            }
      }
   }
}
