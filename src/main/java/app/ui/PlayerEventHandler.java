package app.ui;

import android.view.View;

import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import e.L_2;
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
import q0.c_2;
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
    }

    @Override public final void m(int s, boolean r) {}

    @Override public final void n(j0_2 s) {
        if (kind == 0) {
            return;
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
    }

    @Override public final void x(boolean s) {}

    @Override public final void y(int s, int r) {}

}
