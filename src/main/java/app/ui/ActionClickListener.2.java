package app.ui;

import android.view.View;

import app.chat2.ImFacade;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final GroupListFragment owner;

    public ActionClickListener(GroupListFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // One listener class serves several buttons, and action picks the handler. Action 3 and
        // any unknown value go to onSecondaryActionClick.
        switch (this.action) {
            case 0:
                this.owner.onPrimaryActionClick();
                return;
            case 1:
                this.owner.Q().i().b();
                return;
            case 2:
                // Until ImFacade is ready the click does nothing.
                if (ImFacade.isReady()) {
                    ViewUtils.openCreateGroupPage(this.owner);
                }
                return;
            case 3:
            default:
                this.owner.onSecondaryActionClick();
                return;
        }
    }
}
