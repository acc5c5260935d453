package app.media.codec;

import B0.H_2;
import B0.I_2;
import B0.r_2;

import F1.L_2;
import F1.N_2;
import F1.l0_2;

import android.app.AlertDialog;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentResultListener;

import app.auth.LoginSessionManager;
import app.chat2.Conversation;
import app.chat2.DispatchTask3;
import app.chat2.ProtocolException;
import app.chat2.ReadStateChange;
import app.chat2.ResponseParser;
import app.chat2.UserProfile;
import app.compat.CompatHelper;
import app.session.SessionRef;
import app.ui.AdminChangeConfirmListener;
import app.ui.BaseAvatarCropActivity;
import app.ui.BitmapCallback;
import app.ui.CardPopupContainer;
import app.ui.ConversationListFragment;
import app.ui.GroupListFragment;
import app.ui.GroupMuteSettingsFragment;
import app.ui.GroupSettingsFragment;
import app.ui.CallOverlayView;
import app.ui.NoticeListFragment;
import app.ui.ViewPaddingHelper;

import b0.m0_2;
import b0.o0_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import o0.d0_2;

import org.json.JSONObject;

/**
 * One adapter object serves many single-method callback interfaces. The kind value picks the
 * behaviour, and target is cast to the type that kind expects, so a mismatched pair fails with
 * ClassCastException.
 */
public final class CallbackAdapter implements H_2, Q.i_2, F0.p_2, x.a0_2, J0.f, C.a_2, E1.e_2, r0.d_2, ResponseParser,
        b0.n_2, BitmapCallback, x1.j_2, FragmentResultListener, androidx.lifecycle.A_2 {
    public final int kind;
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
    public Object D(Q.h_2 completer) {
        // Kinds 1, 5, 6 and 8 hand the completer to the target, and any other kind posts an update
        // task to the camera executor. The returned string is only a debug label.
        switch (this.kind) {
            case 1:
                B.a_2 executor = A.f.t();
                I1.s_2 future = (I1.s_2) this.target;
                C.f.e(false, future, completer, executor);
                return "nonCancellationPropagating[" + future + "]";
            case 5:
                I.l_2 settableFuture = (I.l_2) this.target;
                // The completer is kept so that the settable future can be completed later from
                // outside.
                settableFuture.p = completer;
                return "SettableFuture hashCode: " + settableFuture.hashCode();
            case 6:
                ((I.n_2) this.target).k = completer;
                return "SurfaceOutputImpl close future complete";
            case 8:
                ((L.v) this.target).k.set(completer);
                return "textureViewImpl_waitForNextFrame";
            default:
                q.i_2 camera = (q.i_2) this.target;
                DispatchTask3 task = new DispatchTask3(camera, 26, completer);
                camera.d.execute(task);
                return "updateSessionConfigAsync";
        }
    }

    @Override
    public int a(Object obj) {
        r_2 codecInfo = (r_2) obj;
        o0.s_2 format = (o0.s_2) this.target;
        String sampleMimeType = format.m;
        String codecMimeType = codecInfo.b;
        // Scores 1 only when the codec mime type matches the sample mime type or I_2.b(format),
        // and c(format, false) accepts the format. Otherwise it scores 0.
        return (!codecMimeType.equals(sampleMimeType) && !codecMimeType.equals(I_2.b(format)) ? 0 : 1) == 0
                || !codecInfo.c(format, false) ? 0 : 1;
    }

    @Override
    public Object apply_2(Object obj) {
        c1.p_2 value = (c1.p_2) obj;
        return value;
    }

    @Override
    public void b(Object obj) {
        ((L_2) this.target).a((f1.a_2) obj);
    }

    @Override
    public o0_2 c(View view, o0_2 insets) {
        switch (this.kind) {
            case 19:
                BaseAvatarCropActivity baseAvatarCropActivity = (BaseAvatarCropActivity) this.target;
                U.c_2 cutoutAndNavigation = insets.a.f(130);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) baseAvatarCropActivity.controlsContainer.getLayoutParams();
                // The margin is written only when it differs, which avoids a relayout on every
                // insets pass.
                if (layoutParams.bottomMargin != cutoutAndNavigation.d) {
                    layoutParams.bottomMargin = cutoutAndNavigation.d;
                    baseAvatarCropActivity.controlsContainer.setLayoutParams(layoutParams);
                }
                return insets;
            case 20:
                CallOverlayView overlay = (CallOverlayView) this.target;
                androidx.core.graphics.Insets systemBars = insets.getInsets(135);
                ((ViewGroup.MarginLayoutParams) overlay.titleView.getLayoutParams()).topMargin = overlay.dp(6) + systemBars.top;
                ((ViewGroup.MarginLayoutParams) overlay.infoLayout.getLayoutParams()).topMargin = overlay.dp(72) + systemBars.top;
                ((ViewGroup.MarginLayoutParams) overlay.controlsLayout.getLayoutParams()).bottomMargin = overlay.dp(42) + systemBars.bottom;
                ((ViewGroup.MarginLayoutParams) overlay.secondaryRow.getLayoutParams()).bottomMargin = overlay.dp(42) + systemBars.bottom;
                ((ViewGroup.MarginLayoutParams) overlay.primaryRow.getLayoutParams()).bottomMargin = systemBars.bottom + overlay.dp(42) + overlay.dp(64) + overlay.dp(28);
                // The margins above were changed in place without setLayoutParams, so a layout
                // pass must be requested explicitly.
                view.requestLayout();
                return insets;
            default:
                ViewPaddingHelper viewPaddingHelper = (ViewPaddingHelper) this.target;
                m0_2 insetsImpl = insets.a;
                U.c_2 barInsets = insetsImpl.f(135);
                viewPaddingHelper.insets = barInsets;
                viewPaddingHelper.insetsListener.applyVerticalInsets(barInsets.b, barInsets.d);
                int imeBottom = insetsImpl.f(8).d;
                H0.m_2 tracker = viewPaddingHelper.gestureTracker;
                // Negative IME insets are clamped to 0.
                int clampedBottom = tracker.b = Math.max(0, imeBottom);
                // c follows the IME inset only while tracker.a is not positive. Otherwise the
                // earlier c is kept and reapplied.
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
                GroupMuteSettingsFragment muteFragment = (GroupMuteSettingsFragment) receiver;
                // If the result has no value, the current value is kept.
                muteFragment.groupMuteUntil = result.getLong("popo.result.mute-until", muteFragment.groupMuteUntil);
                break;
            default:
                GroupSettingsFragment groupSettingsFragment = (GroupSettingsFragment) receiver;
                ArrayList<String> userIds = result.getStringArrayList("user-ids");
                ArrayList<String> removedUserIds = result.getStringArrayList("removed-user-ids");
                // Missing lists count as empty, and nothing is applied when both lists are empty.
                if (userIds == null) {
                    userIds = new ArrayList<>();
                }
                if (removedUserIds == null) {
                    removedUserIds = new ArrayList<>();
                }
                if (!userIds.isEmpty() || !removedUserIds.isEmpty()) {
                    List<String> unmodifiableUserIds = Collections.unmodifiableList(userIds);
                    List<String> unmodifiableRemovedUserIds = Collections.unmodifiableList(removedUserIds);
                    if (!removedUserIds.isEmpty()) {
                        // Removals need a confirmation before they are applied
                        new AlertDialog.Builder(groupSettingsFragment.requireContext()).setTitle(2131820964).setMessage(groupSettingsFragment.getString(2131820963, Integer.valueOf(removedUserIds.size()))).setNegativeButton(2131820985, null).setPositiveButton(2131820962, new AdminChangeConfirmListener(groupSettingsFragment, unmodifiableUserIds, unmodifiableRemovedUserIds)).show();
                    } else {
                        groupSettingsFragment.applyPickedAdmins(unmodifiableUserIds, unmodifiableRemovedUserIds);
                    }
                }
                break;
        }
    }

    @Override
    public l0_2 e(int rendererIndex, d0_2 group, int[] formatSupport) {
        F1.D_2 empty = N_2.b;
        F1.t_2.d(4, "initialCapacity");
        Object[] items = new Object[4];
        int index = 0;
        int size = 0;
        // Builds one track entry per index in the group, in order. formatSupport needs at least
        // group.a entries.
        while (index < group.a) {
            int support = formatSupport[index];
            F0.k_2 parameters = (F0.k_2) this.target;
            F0.h_2 trackInfo = new F0.h_2(rendererIndex, group, index, parameters, support);
            int needed = size + 1;
            // The array grows only when it is full.
            if (items.length < needed) {
                items = Arrays.copyOf(items, F1.I_2.g(items.length, needed));
            } else if (0 != 0) {
                items = (Object[]) items.clone();
            }
            items[size] = trackInfo;
            index++;
            size = needed;
        }
        return N_2.i(size, items);
    }

    @Override
    public void f() {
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
    public Object parse(int code, String body) throws ProtocolException {
        switch (this.kind) {
            case 17:
                int requestedAction = ((r0.q_2) this.target).b;
                Object data = android.support.v4.media.session.b_2.M(code, body, "conversation read state");
                if (data instanceof JSONObject) {
                    JSONObject jSONObject = (JSONObject) data;
                    String readString = CompatHelper.readString(jSONObject, "action", 32, false);
                    int[] actions = q.p_2.n(6);
                    // The action string must equal the name of one of these actions, and that
                    // action must also be the one that was requested.
                    for (int action : actions) {
                        if (A.e_2.j(action).equals(readString)) {
                            if (action != requestedAction) {
                                throw CompatHelper.protocolError("Conversation state response action does not match request");
                            }
                            String readValidatedString = CompatHelper.readValidatedString(jSONObject, "event_id", 128, false);
                            // A null event id is allowed here, but only when unread_delta is 0.
                            if (readValidatedString == null || readValidatedString.matches("[A-Za-z0-9._:-]{1,128}")) {
                                String readDecimalString = CompatHelper.readDecimalString(jSONObject, "read_seq");
                                // Read only to validate the field; the value is discarded.
                                CompatHelper.readNonNegativeLong(jSONObject, "previous_updated_at");
                                int readIntInRange = CompatHelper.readIntInRange(jSONObject, "unread_delta", -100, 100);
                                if (readValidatedString == null && readIntInRange != 0) {
                                    throw CompatHelper.protocolError("Changed conversation state is missing its event id");
                                }
                                Conversation fromJson = Conversation.fromJson(CompatHelper.readObject(jSONObject, "conversation"));
                                String lastSeq = fromJson.lastSeq;
                                // Sequences are decimal strings: the longer one is larger, equal lengths compare lexically
                                int compare = Integer.compare(readDecimalString.length(), lastSeq.length());
                                // For example, read_seq "999" against "1000" is smaller by length.
                                // "1001" against "1000" has equal length, is greater by
                                // comparison, and is rejected.
                                if ((compare == 0 ? readDecimalString.compareTo(lastSeq) : compare) > 0) {
                                    throw CompatHelper.protocolError("Confirmed read sequence exceeds the conversation sequence");
                                }
                                return new ReadStateChange(action, readValidatedString, readDecimalString, readIntInRange, fromJson);
                            }
                            throw CompatHelper.protocolError("Conversation state event id is invalid");
                        }
                    }
                    throw CompatHelper.protocolError("Conversation state action is invalid");
                }
                throw CompatHelper.protocolError("Conversation state data must be an object");
            default:
                SessionRef session = (SessionRef) this.target;
                Object update = android.support.v4.media.session.b_2.M(code, body, "current user profile update");
                if (!(update instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Current user update data must be an object");
                }
                JSONObject updateObject = (JSONObject) update;
                // Read only to validate the field.
                CompatHelper.readBoolean(updateObject, "changed");
                Object eventId = updateObject.opt("event_id");
                // event_id is optional and is validated only when it is present and not JSON null.
                if (eventId != null && eventId != JSONObject.NULL) {
                    CompatHelper.readString(updateObject, "event_id", 128, false);
                }
                UserProfile user = UserProfile.fromJson(CompatHelper.readObject(updateObject, "user"));
                // The update is accepted only for the user of the current session.
                if (!((String) session.value).equals(user.id)) {
                    throw CompatHelper.protocolError("Updated user does not match the current session");
                }
                return user;
        }
    }

    @Override
    public long h(long timeUs) {
        J0.t_2 metadata = (J0.t_2) this.target;
        // Converts microseconds to an index at metadata.e per second, clamped to 0..j-1. For
        // example, e=44100 and 500000 us give 22050. The code multiplies before dividing so the
        // fraction is not lost.
        return r0.y_2.i(timeUs * metadata.e / 1000000L, 0L, metadata.j - 1L);
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        CardPopupContainer.showBitmap((ImageView) this.target, bitmap);
    }

    @Override
    public void j(x.i_2 info) {
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.target).entrySet()) {
            // Rotation is taken relative to the key's f and reversed when g is set. For example,
            // b=90 and f=180 give -90, which becomes 270, or 90 when reversed.
            int rotation = info.b - ((I.c_2) entry.getKey()).f;
            if (((I.c_2) entry.getKey()).g) {
                rotation = -rotation;
            }
            RectF normalizedRect = A.g_2.a;
            // Keep the rotation within 0..359
            int normalizedRotation = (rotation % 360 + 360) % 360;
            ((I.m_2) entry.getValue()).f(normalizedRotation, -1);
        }
    }

    public boolean commitContent(c2.a_2 contentInfo, int flags, Bundle opts) {
        int sdkInt = Build.VERSION.SDK_INT;
        boolean handled = false;
        // On API 25+ with flag bit 1 set, permission is requested first. If that fails, the method
        // returns false and commits nothing.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                ((d0.g_2) contentInfo.b).w();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return handled;
            }
            Parcelable parcelable = (Parcelable) ((d0.g_2) contentInfo.b).s();
            if (opts == null) {
                opts = new Bundle();
            } else {
                // Copies the bundle so the caller's opts are left unchanged.
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        d0.g_2 contentImpl = (d0.g_2) contentInfo.b;
        ClipData clip = new ClipData(contentImpl.q(), new ClipData.Item(contentImpl.t()));
        b0.c_2 builder;
        // API 31+ uses the platform-backed builder and older releases use the compat builder. Both
        // are given source value 2.
        if (sdkInt >= 31) {
            builder = new A0.c_2(clip, 2);
        } else {
            b0.d_2 compatBuilder = new b0.d_2();
            builder = compatBuilder;
            compatBuilder.b = clip;
            compatBuilder.c = 2;
        }
        builder.o(contentImpl.B());
        builder.c(opts);
        b0.f payload = builder.b();
        // Returns true only when the call returns null.
        if (b0.L_2.g((k.x_2) this.target, payload) == null) {
            handled = true;
        }
        return handled;
    }

    public void onDisplayChanged(Display display) {
        H0.D_2 releaseHelper = (H0.D_2) this.target;
        if (display != null) {
            // k is the frame period in nanoseconds and l is 80% of it. At 60 Hz, k=16666666 and
            // l=13333333.
            releaseHelper.l = (releaseHelper.k = (long) (1E09 / display.getRefreshRate())) * 80L / 100L;
        } else {
            r0.a_2.P("VideoFrameReleaseHelper", "Unable to query display refresh rate");
            // Without a display, both fields fall back to the same marker value.
            releaseHelper.k = -9223372036854775807L;
            releaseHelper.l = -9223372036854775807L;
        }
    }

    @Override
    public void r(Object obj) {
        ((q.t_2) this.target).i(obj);
    }

    @Override
    public I1.s_2 apply(Object obj) {
        return ((x.o_2) this.target).j;
    }
}
