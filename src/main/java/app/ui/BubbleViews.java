package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

/**
 * The child views of one chat bubble row, built in code by ChatMessageAdapter and kept as the
 * row's tag, so binding never looks views up. Fields in constructor order.
 */
public final class BubbleViews {
    /** Sender avatar. */
    public final AvatarView a;
    /** Column holding sender label, quote and content. */
    public final LinearLayout b;
    /** Sender label. */
    public final TextView c;
    /** Quoted message line. */
    public final TextView d;
    /** Text bubble. */
    public final TextView e;
    /** Media container (image or video). */
    public final FrameLayout f;
    /** The image. */
    public final ImageView g;
    /** Placeholder shown until the image is drawn. */
    public final ImageView h;
    /** Video play icon. */
    public final ImageView i;
    /** Upload progress ring. */
    public final ProgressRingView j;
    /** Failed-upload label over the media. */
    public final TextView k;
    /** Voice bubble. */
    public final VoiceMessageView l;
    /** File card. */
    public final DownloadItemView m;
    /** Contact card. */
    public final ContactRowView n;
    /** Status area beside the bubble. */
    public final FrameLayout o;
    /** Sending spinner. */
    public final ProgressBar p;
    /** Failed icon (tap to resend). */
    public final ImageView q;
    /** "Sending" text while waiting for the connection. */
    public final TextView r;

    /** The media container, image and placeholder under the names the image callback uses. */
    public final View container;
    public final ImageView imageView;
    public final ImageView loadingView;
    /** Status area, sending spinner and "sending" text: shown or hidden together once a send has
     * taken two seconds (MainThreadTask 1). */
    public final View contentView;
    public final View detailView;
    public final View placeholderView;

    public BubbleViews(AvatarView a, LinearLayout b, TextView c, TextView d, TextView e,
            FrameLayout f, ImageView g, ImageView h, ImageView i, ProgressRingView j, TextView k,
            VoiceMessageView l, DownloadItemView m, ContactRowView n, FrameLayout o, ProgressBar p,
            ImageView q, TextView r) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
        this.o = o;
        this.p = p;
        this.q = q;
        this.r = r;
        this.container = f;
        this.imageView = g;
        this.loadingView = h;
        this.contentView = o;
        this.detailView = p;
        this.placeholderView = r;
    }
}
