/*
 * Runs one of two call-screen actions chosen by kind. Kind 0 requests a hangup only when the room
 * is entered and the call is connecting or active; every other kind hides the call controls.
 */
package app.ui;

import app.chat2.CallState;
import app.chat2.DirectCall;
import app.chat2.ImFacade;

import com.melnobex.sdk.ui.PopoCallActivity;

public final class CallActionRunnable implements Runnable {
	public final int kind;
	public final PopoCallActivity activity;

	public CallActionRunnable(PopoCallActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				PopoCallActivity owner = activity;
				DirectCall call = owner.callInfo;
				if (!owner.roomEntered || call == null) {
					return;
				}
				CallState state = call.state;
				if (state != CallState.CONNECTING && state != CallState.ACTIVE) {
					return;
				}
				// The hangup request reports back to a CallActivityCallback of kind 10.
				CallActivityCallback listener = new CallActivityCallback(owner, 10);
				ImFacade.callFriendRequestAction("hangup", listener);
				return;
			}
			default:
				activity.callViews.setControlsVisible(false, true);
				return;
		}
	}
}
