/*
 * Serves three UsernameFragment buttons, choosing the behavior by the action code fixed at
 * construction.
 */
package app.ui;

import android.view.View;

public final class ActionClickListener4 implements View.OnClickListener {
    public final int action;
    public final UsernameFragment fragment;

    public ActionClickListener4(UsernameFragment usernameFragment, int i) {
        this.action = i;
        this.fragment = usernameFragment;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 goes through the activity's back dispatcher so registered back callbacks run; 1
        // submits; any other code empties usernameField and refocuses it.
        switch (this.action) {
            case 0:
                this.fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1:
                this.fragment.submitUsername();
                return;
            default:
                UsernameFragment usernameFragment = this.fragment;
                usernameFragment.usernameField.setText("");
                usernameFragment.usernameField.requestFocus();
                return;
        }
    }
}
