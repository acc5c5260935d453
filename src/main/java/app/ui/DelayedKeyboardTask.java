/*
 * Runnable bound to a SearchFragment: action 0 shows the soft keyboard for the query field, and
 * any other action runs the fragment's search.
 */
package app.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public final class DelayedKeyboardTask implements Runnable {
   public final int action;
   public final SearchFragment fragment;

   public DelayedKeyboardTask(SearchFragment fragment, int action) {
      this.action = action;
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      switch (action) {
         case 0:
            SearchFragment fragment = this.fragment;
            Context context = fragment.getContext();
            // getContext() is null once the fragment is detached, so the task does nothing then,
            // or when queryInput is unset.
            if (context != null && fragment.queryInput != null) {
               InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService("input_method");
               if (inputMethodManager != null) {
                  // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                  inputMethodManager.showSoftInput(fragment.queryInput, 1);
               }
            }
            return;
         default:
            this.fragment.runSearch();
      }
   }
}
