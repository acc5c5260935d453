/*
 * Routes several unrelated UI and network callbacks through one class. Each instance holds a kind
 * and a target that are fixed at construction. Most callback methods switch on kind, cast target
 * to the type that branch expects, and then forward to it or update it. If the target does not
 * have the type that its kind's branch casts to, the first such callback throws
 * ClassCastException. Inset callbacks adjust margins or padding, and fragment results update mute
 * state or admin changes. Refreshes reload lists, and fetch checks response data and turns it into
 * typed results, throwing ProtocolException on any mismatch.
 */
package app.media.codec;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.fragment.app.FragmentResultListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.LoginSessionManager;
import app.chat2.Conversation;
import app.chat2.ProtocolException;
import app.chat2.ReadStateChange;
import app.chat2.Fetcher;
import app.chat2.UserProfile;
import app.compat.CompatHelper;

import app.ui.AdminChangeConfirmListener;
import app.ui.BaseAvatarCropActivity;
import app.ui.BitmapCallback;
import app.ui.CardPopupContainer;
import app.ui.ConversationListFragment;
import app.ui.GroupListFragment;
import app.ui.UserProfileFragment;
import app.ui.GroupSettingsFragment;
import app.ui.CallOverlayView;
import app.ui.NoticeListFragment;
import app.ui.ViewPaddingHelper;

import app.gesture.GestureTracker;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class CallbackAdapter implements Fetcher,
        OnApplyWindowInsetsListener, BitmapCallback, SwipeRefreshLayout.OnRefreshListener, FragmentResultListener {
    /**
     * Picks the branch that each switching callback takes; any value not tested by a switch falls
     * into that switch's default branch.
     */
    public final int kind;
    /**
     * The object the callbacks act on; its runtime type must match the cast made by the branch
     * that kind selects.
     */
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 15 (the session services of ImAuthProvider, target the LoginSessionManager): the host
     * rejected the IM token request as an expired session, so that login generation is signed out.
     */
    public void onSessionExpired(long generation) {
        ((LoginSessionManager) this.target).logout(generation);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 19:
                BaseAvatarCropActivity baseAvatarCropActivity = (BaseAvatarCropActivity) this.target;
                androidx.core.graphics.Insets cutoutAndNavigation = insets.getInsets(130);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) baseAvatarCropActivity.controlsContainer.getLayoutParams();
                // setLayoutParams triggers a new layout, so it is only called when the bottom
                // margin actually changes.
                if (layoutParams.bottomMargin != cutoutAndNavigation.bottom) {
                    layoutParams.bottomMargin = cutoutAndNavigation.bottom;
                    baseAvatarCropActivity.controlsContainer.setLayoutParams(layoutParams);
                }
                // Returns the insets unchanged rather than consuming them.
                return insets;
            case 20:
                CallOverlayView overlay = (CallOverlayView) this.target;
                // Each margin is a fixed dp offset plus the bar inset. The primary row sits above
                // the controls, so with bottom inset b it gets b + dp(42) + dp(64) + dp(28).
                androidx.core.graphics.Insets systemBars = insets.getInsets(135);
                ((ViewGroup.MarginLayoutParams) overlay.titleView.getLayoutParams()).topMargin = overlay.dp(6) + systemBars.top;
                ((ViewGroup.MarginLayoutParams) overlay.infoLayout.getLayoutParams()).topMargin = overlay.dp(72) + systemBars.top;
                ((ViewGroup.MarginLayoutParams) overlay.controlsLayout.getLayoutParams()).bottomMargin = overlay.dp(42) + systemBars.bottom;
                ((ViewGroup.MarginLayoutParams) overlay.secondaryRow.getLayoutParams()).bottomMargin = overlay.dp(42) + systemBars.bottom;
                ((ViewGroup.MarginLayoutParams) overlay.primaryRow.getLayoutParams()).bottomMargin = systemBars.bottom + overlay.dp(42) + overlay.dp(64) + overlay.dp(28);
                // The margins above are changed in place without setLayoutParams, so this request
                // is what makes them take effect.
                view.requestLayout();
                return insets;
            default:
                ViewPaddingHelper viewPaddingHelper = (ViewPaddingHelper) this.target;
                WindowInsetsCompat insetsImpl = insets;
                androidx.core.graphics.Insets barInsets = insetsImpl.getInsets(135);
                // The bar insets are stored on the helper before its listener is told the top and
                // bottom values.
                viewPaddingHelper.insets = barInsets;
                viewPaddingHelper.insetsListener.applyInsets(barInsets.top, barInsets.bottom);
                int imeBottom = insetsImpl.getInsets(8).bottom;
                GestureTracker tracker = viewPaddingHelper.gestureTracker;
                // The chained assignment gives tracker.b and clampedBottom the same IME bottom,
                // floored at zero.
                int clampedBottom = tracker.b = Math.max(0, imeBottom);
                // Only when tracker.a is not positive does tracker.c follow the new IME bottom.
                // Otherwise c keeps its earlier value, and that earlier value is what
                // applyBottomInset receives.
                if (tracker.a <= 0) {
                    tracker.c = clampedBottom;
                }
                viewPaddingHelper.applyBottomInset(tracker.c);
                return insets;
        }
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        Object receiver = this.target;
        switch (this.kind) {
            case 24:
                UserProfileFragment muteFragment = (UserProfileFragment) receiver;
                // The current value is the default, so a result without this key leaves
                // groupMuteUntil unchanged.
                muteFragment.groupMuteUntil = result.getLong("popo.result.mute-until", muteFragment.groupMuteUntil);
                break;
            default:
                GroupSettingsFragment groupSettingsFragment = (GroupSettingsFragment) receiver;
                ArrayList<String> userIds = result.getStringArrayList("user-ids");
                ArrayList<String> removedUserIds = result.getStringArrayList("removed-user-ids");
                // Missing lists become empty so the checks below cannot hit null. If both lists
                // end up empty, nothing is applied.
                if (userIds == null) {
                    userIds = new ArrayList<>();
                }
                if (removedUserIds == null) {
                    removedUserIds = new ArrayList<>();
                }
                if (!userIds.isEmpty() || !removedUserIds.isEmpty()) {
                    // These are read-only views over the same two lists and are handed to both the
                    // confirmation listener and the direct apply.
                    List<String> unmodifiableUserIds = Collections.unmodifiableList(userIds);
                    List<String> unmodifiableRemovedUserIds = Collections.unmodifiableList(removedUserIds);
                    // The dialog message receives the number of removals. The negative button has
                    // no listener and only dismisses, so applying happens only through
                    // AdminChangeConfirmListener.
                    if (!removedUserIds.isEmpty()) {
                        // Removals need a confirmation before they are applied
                        new AlertDialog.Builder(groupSettingsFragment.requireContext()).setTitle(2131820964).setMessage(groupSettingsFragment.getString(2131820963, Integer.valueOf(removedUserIds.size()))).setNegativeButton(2131820985, null).setPositiveButton(2131820962, new AdminChangeConfirmListener(groupSettingsFragment, unmodifiableUserIds, unmodifiableRemovedUserIds)).show();
                    } else {
                        // With additions only, the change is applied at once without asking.
                        groupSettingsFragment.applyPickedAdmins(unmodifiableUserIds, unmodifiableRemovedUserIds);
                    }
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Any kind other than 23 or 25 is treated as a notice list.
        switch (this.kind) {
            case 23:
                ((ConversationListFragment) this.target).refresh();
                break;
            case 25:
                ((GroupListFragment) this.target).refreshGroups();
                break;
            default:
                ((NoticeListFragment) this.target).ensureLoaded();
                break;
        }
    }

    @Override
    public Object fetch(int code, String body) throws ProtocolException {
        switch (this.kind) {
            case 17:
                // The action the request asked for, kept so the response can be checked against
                // it.
                int requestedAction = ((app.settings.ConversationSettingUpdate) this.target).action;
                Object data = CompatHelper.readEnvelopeData(code, body, "conversation read state");
                if (data instanceof JSONObject) {
                    JSONObject jSONObject = (JSONObject) data;
                    String readString = CompatHelper.readString(jSONObject, "action", 32, false);
                    // The response action string is matched against the name of each valid code,
                    // and the first match decides the outcome. If no name matches, the loop ends
                    // and the action is rejected.
                    int[] actions = app.chat2.ArgChecks.validCodes(6);
                    for (int action : actions) {
                        if (app.chat2.Helpers.actionName(action).equals(readString)) {
                            if (action != requestedAction) {
                                throw CompatHelper.protocolError("Conversation state response action does not match request");
                            }
                            String readValidatedString = CompatHelper.readValidatedString(jSONObject, "event_id", 128, false);
                            // The event id may be absent; when present it must be 1 to 128
                            // letters, digits or the characters ._:- or the response is rejected
                            // below.
                            if (readValidatedString == null || readValidatedString.matches("[A-Za-z0-9._:-]{1,128}")) {
                                String readDecimalString = CompatHelper.readDecimalString(jSONObject, "read_seq");
                                // Read only to validate the field; the value is discarded.
                                CompatHelper.readNonNegativeLong(jSONObject, "previous_updated_at");
                                int readIntInRange = CompatHelper.readIntInRange(jSONObject, "unread_delta", -100, 100);
                                // A zero unread delta may come without an event id, but any
                                // nonzero delta needs one.
                                if (readValidatedString == null && readIntInRange != 0) {
                                    throw CompatHelper.protocolError("Changed conversation state is missing its event id");
                                }
                                Conversation fromJson = Conversation.fromJson(CompatHelper.readObject(jSONObject, "conversation"));
                                String lastSeq = fromJson.lastSeq;
                                // Sequences are decimal strings: the longer one is larger, equal lengths compare lexically
                                int compare = Integer.compare(readDecimalString.length(), lastSeq.length());
                                // Example: read_seq "99" against "100" compares lengths 2 and 3,
                                // giving -1, so it passes. Read_seq "101" against "100" has equal
                                // lengths, and compareTo is positive, so it throws.
                                if ((compare == 0 ? readDecimalString.compareTo(lastSeq) : compare) > 0) {
                                    throw CompatHelper.protocolError("Confirmed read sequence exceeds the conversation sequence");
                                }
                                // The result carries the matched action code, which has already
                                // been checked against the request.
                                return new ReadStateChange(action, readValidatedString, readDecimalString, readIntInRange, fromJson);
                            }
                            throw CompatHelper.protocolError("Conversation state event id is invalid");
                        }
                    }
                    throw CompatHelper.protocolError("Conversation state action is invalid");
                }
                throw CompatHelper.protocolError("Conversation state data must be an object");
            default:
                // Any other kind parses a current-user profile update for the session held in
                // target.
                app.auth.User session = (app.auth.User) this.target;
                Object update = CompatHelper.readEnvelopeData(code, body, "current user profile update");
                if (!(update instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Current user update data must be an object");
                }
                JSONObject updateObject = (JSONObject) update;
                // Read only to check that the field is a boolean; its value is ignored.
                CompatHelper.readBoolean(updateObject, "changed");
                Object eventId = updateObject.opt("event_id");
                // The event id is optional. If it is absent or JSON null, the check is skipped;
                // otherwise it must pass readString with a 128 limit.
                if (eventId != null && eventId != JSONObject.NULL) {
                    CompatHelper.readString(updateObject, "event_id", 128, false);
                }
                UserProfile user = UserProfile.fromJson(CompatHelper.readObject(updateObject, "user"));
                // A profile for any user other than the session's own is rejected rather than
                // returned.
                if (!session.userId.equals(user.userId)) {
                    throw CompatHelper.protocolError("Updated user does not match the current session");
                }
                return user;
        }
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        // Ignores kind and always treats the target as an ImageView.
        CardPopupContainer.showBitmap((ImageView) this.target, bitmap);
    }
}
