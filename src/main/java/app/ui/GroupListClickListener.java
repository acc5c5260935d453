package app.ui;

import android.view.View;

import app.compat.CompatHelper;

/**
 * Clicks of the group list page: 0 retry, 1 back, 2 create a group, 3 the retry button, 4 the
 * error hint, others the footer's load-more retry.
 */
public final class GroupListClickListener implements View.OnClickListener {
    public final int action;
    public final GroupListFragment owner;

    public GroupListClickListener(GroupListFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // One listener class serves several buttons, and action picks the handler. The retry
        // button (3) and the error hint (4) retry the load; any unknown value goes to
        // onSecondaryActionClick.
        switch (this.action) {
            case 0:
                this.owner.onPrimaryActionClick();
                return;
            case 1:
                this.owner.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 2:
                // Until ImFacade is ready the click does nothing.
                if (CompatHelper.imReady) {
                    ViewUtils.openCreateGroupPage(this.owner);
                }
                return;
            case 3:
                this.owner.onPrimaryActionClick();
                return;
            case 4:
                this.owner.onPrimaryActionClick();
                return;
            default:
                this.owner.onSecondaryActionClick();
                return;
        }
    }
}
