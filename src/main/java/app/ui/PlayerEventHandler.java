package app.ui;

import android.view.View;

import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import e.L_2;
import F1.k0_2;
import o0.U_2;
import o0.T_2;
import o0.H_2;
import o0.K_2;
import o0.M_2;
import o0.Q_2;
import o0.P_2;
import o0.V_2;
import o0.c0_2;
import o0.h0_2;
import o0.j0_2;
import o0.p0_2;
import o0.S_2;
import o0.b0_2;
import q0.c_2;
import r0.q_2;
import app.camera.selector.b_2;
import app.camera.selector.B_2;
import w0.y_2;

import java.util.List;

/**
 * One listener with two roles chosen by kind. For kind 0, owner is the video activity and helper
 * the player. For other kinds, owner is a q_2 loader and helper a b_2 listener. Callbacks with
 * empty bodies ignore the event.
 */
public final class PlayerEventHandler implements U_2 {
    public final int kind;
    public final Object owner;
    public final Object helper;

    public PlayerEventHandler(Object owner, int kind, Object helper) {
        this.kind = kind;
        this.owner = owner;
        this.helper = helper;
    }

    @Override public final void B(K_2 s) {}

    @Override public final void C(V_2 old, V_2 latest, int display) {
        if (kind == 0) {
            // Only display values 1 and 2 store the new position, clamped so it never goes below
            // 0.
            if (display == 1 || display == 2) {
                L_2 state = ((PopoVideoPlayerActivity) owner).playbackState;
                state.a = Math.max(0L, latest.f_2);
            }
            return;
        }
    }

    @Override public final void E(boolean s) {
        if (kind == 0) {
            ((PopoVideoPlayerActivity) owner).updatePlayOverlay();
            return;
        }
    }

    @Override public final void a(int s) {}

    @Override public final void b(S_2 s) {}

    @Override public final void c(int s) {}

    @Override public final void d(H_2 mi, int r) {}

    @Override public final void e(P_2 s) {}

    @Override public final void f(boolean s) {}

    @Override public final void g() {}

    @Override public final void h(T_2 s) {}

    @Override public final void i(boolean s) {}

    @Override public final void j(h0_2 s) {}

    @Override public final void k(List s) {}

    @Override public final void l(c0_2 s, int r) {
        if (kind == 0) {
            return;
        }
        b_2 listener = (b_2) helper;
        q_2 loader = (q_2) owner;
        try {
            // Acts only while loader.b is 1; once b becomes 2 or 3, later calls return early.
            if (loader.b != 1) {
                return;
            }
            b0_2 timelineWindow = new b0_2();
            s.n(0, timelineWindow);
            if (!timelineWindow.k) {
                long j = timelineWindow.m;
                // A non-positive duration or this sentinel gives 3, anything else 2. For example m
                // = 5000 sets 2 and reports 5000, and m = 0 sets 3.
                loader.b = (j <= 0 || j == -9223372036854775807L) ? 3 : 2;
                listener.e(j);
            }
        } catch (RuntimeException e) {
            listener.f(B_2.a(1000, e));
        }
    }

    @Override public final void m(int s, boolean r) {}

    @Override public final void n(j0_2 s) {
        if (kind == 0) {
            return;
        }
        b_2 listener = (b_2) helper;
        try {
            // Counts types 1 and 2 among the tracks, giving 0 to 2. Zero is reported as error
            // 1001; otherwise the count is reported and c0(true) is called on the player.
            int status = s.a(1) ? 1 : 0;
            if (s.a(2)) {
                status++;
            }
            if (status > 0) {
                listener.c(status);
                y_2 player = (y_2) ((q_2) owner).e;
                player.c0(true);
            } else {
                listener.f(B_2.a(1001,
                        new IllegalStateException("The asset loader has no track to output.")));
            }
        } catch (RuntimeException e) {
            listener.f(B_2.a(1000, e));
        }
    }

    @Override public final void o(int reason, boolean playWhenReady) {
        if (kind == 0) {
            PopoVideoPlayerActivity activity = (PopoVideoPlayerActivity) owner;
            // While suspended after an error the stored play flag is left unchanged, though the
            // overlay still updates.
            if (!activity.suspended) {
                activity.playbackState.b = playWhenReady;
            }
            activity.updatePlayOverlay();
            return;
        }
    }

    @Override public final void p(p0_2 s) {}

    @Override public final void q(M_2 s) {}

    @Override public final void r(c_2 s) {}

    // 3: ready, 4: ended
    @Override public final void s(int playbackState) {
        if (kind == 0) {
            y_2 player = (y_2) helper;
            PopoVideoPlayerActivity activity = (PopoVideoPlayerActivity) owner;
            // Ready clears suspended, stores the clamped position and hides the controls. Ended
            // stores the position and clears the play flag.
            if (playbackState == 3) {
                activity.suspended = false;
                activity.playbackState.a = Math.max(0L, player.I());
                activity.controlsLayout.setVisibility(View.GONE);
            } else if (playbackState == 4) {
                activity.playbackState.a = Math.max(0L, player.I());
                activity.playbackState.b = false;
                activity.playerView.f(activity.playerView.e());
            }
            activity.updatePlayOverlay();
            return;
        }
    }

    @Override public final void t(Q_2 s) {}

    @Override public final void u(P_2 error) {
        if (kind == 0) {
            PopoVideoPlayerActivity activity = (PopoVideoPlayerActivity) owner;
            // For kind 0 an error suspends playback, clears the play flag and shows the controls
            // instead of the play overlay.
            activity.suspended = true;
            activity.playbackState.b = false;
            activity.controlsLayout.setVisibility(View.VISIBLE);
            activity.playOverlay.setVisibility(View.GONE);
            activity.playerView.f(activity.playerView.e());
            return;
        }

        k0_2 codesByName = B_2.a;
        // Other kinds turn the code into a name, then look it up in B_2.a.
        int code = error.a;
        String name;
        switch (code) {
            case 1000: name = "ERROR_CODE_UNSPECIFIED"; break;
            case 1001: name = "ERROR_CODE_REMOTE_ERROR"; break;
            case 1002: name = "ERROR_CODE_BEHIND_LIVE_WINDOW"; break;
            case 1003: name = "ERROR_CODE_TIMEOUT"; break;
            case 1004: name = "ERROR_CODE_FAILED_RUNTIME_CHECK"; break;
            case 2000: name = "ERROR_CODE_IO_UNSPECIFIED"; break;
            case 2001: name = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"; break;
            case 2002: name = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"; break;
            case 2003: name = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"; break;
            case 2004: name = "ERROR_CODE_IO_BAD_HTTP_STATUS"; break;
            case 2005: name = "ERROR_CODE_IO_FILE_NOT_FOUND"; break;
            case 2006: name = "ERROR_CODE_IO_NO_PERMISSION"; break;
            case 2007: name = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"; break;
            case 2008: name = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"; break;
            case 3001: name = "ERROR_CODE_PARSING_CONTAINER_MALFORMED"; break;
            case 3002: name = "ERROR_CODE_PARSING_MANIFEST_MALFORMED"; break;
            case 3003: name = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"; break;
            case 3004: name = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"; break;
            case 4001: name = "ERROR_CODE_DECODER_INIT_FAILED"; break;
            case 4002: name = "ERROR_CODE_DECODER_QUERY_FAILED"; break;
            case 4003: name = "ERROR_CODE_DECODING_FAILED"; break;
            case 4004: name = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"; break;
            case 4005: name = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"; break;
            case 5001: name = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"; break;
            case 5002: name = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"; break;
            case 5003: name = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"; break;
            case 5004: name = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"; break;
            case 6000: name = "ERROR_CODE_DRM_UNSPECIFIED"; break;
            case 6001: name = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"; break;
            case 6002: name = "ERROR_CODE_DRM_PROVISIONING_FAILED"; break;
            case 6003: name = "ERROR_CODE_DRM_CONTENT_ERROR"; break;
            case 6004: name = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"; break;
            case 6005: name = "ERROR_CODE_DRM_DISALLOWED_OPERATION"; break;
            case 6006: name = "ERROR_CODE_DRM_SYSTEM_ERROR"; break;
            case 6007: name = "ERROR_CODE_DRM_DEVICE_REVOKED"; break;
            case 6008: name = "ERROR_CODE_DRM_LICENSE_EXPIRED"; break;
            case 7000: name = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"; break;
            case 7001: name = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"; break;
            default:
                // Unlisted codes of 1000000 or more become "custom error code"; smaller ones
                // become "invalid error code".
                name = code >= 1000000 ? "custom error code" : "invalid error code";
                break;
        }
        // Unknown names fall back to code 1000
        Object mapped = codesByName.get(name);
        ((b_2) helper).f(B_2.a((Integer) (mapped != null ? mapped : 1000), error));
    }

    @Override public final void x(boolean s) {}

    @Override public final void y(int s, int r) {}

}
