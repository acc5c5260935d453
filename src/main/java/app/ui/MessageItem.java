package app.ui;

import app.chat2.Message2;
import app.chat2.ReplyRef;
import app.chat2.UserIdentity;

import java.util.Objects;

/**
 * One row of the chat list, built by the chat screen from the state's confirmed messages and its
 * own outgoing ones: view type 3 is a message bubble, 1 a time divider and 2 a system notice.
 * The bubble binder (MessageViewHolder) reads the one-letter fields; the other callers read the
 * same values under the names below, which the constructor sets from them.
 */
public final class MessageItem {
    /** View type: 1 time divider, 2 system notice, 3 bubble. */
    public final int a;
    /** Row key: "client:" + client message id, else "message:" + message id (ChatMessageAdapter.makeKey). */
    public final String b;
    /** Bubble text, or the text of a divider or notice row. */
    public final String c;
    /** The text can be copied. */
    public final boolean d;
    /** Sent by the current user (bubble on the right). */
    public final boolean e;
    /** Sender id; null for own and system rows. */
    public final String f;
    /** Avatar name (initials fallback) and avatar URL of the sender. */
    public final String g;
    public final String h;
    /** Sender label above the bubble (group chats), or null. */
    public final String i;
    /** Send or create time, ms. */
    public final long j;
    /** Send state: 1 sending, 2 failed, 3 sent (confirmed). */
    public final int l;
    /** Delivery: 1 normal, 2 waiting for the connection. */
    public final int m;
    /** Client message id of an own outgoing message (resend / drop), else null. */
    public final String n;
    /** The confirmed message, null while still outgoing. */
    public final Message2 o;
    /** Image URL (full size) and preview URL (thumbnail), or null. */
    public final String p;
    public final String q;
    /** Voice URL and its length in ms. */
    public final String r;
    public final long s;
    /** Image or video width and height, 0 when unknown. */
    public final long t;
    public final long u;
    /** Upload progress 0..100 of an outgoing media message. */
    public final int v;
    /** Media URL (or local Uri while outgoing), size, file name and MIME type. */
    public final String w;
    public final long x;
    public final String y;
    public final String z;
    /** The media shows inside the bubble (image or video). */
    public final boolean A;
    /** Contact card, or null. */
    public final UserIdentity B;
    /** Quoted message, or null. */
    public final ReplyRef C;

    public final String key;
    public final String id;
    public final int type;
    public final String text;
    public final Message2 message;
    public final String messageId;
    public final String localId;
    public final String senderId;
    public final String imageUrl;
    public final String audioUrl;
    public final String url;
    public final String fileName;
    public final long fileSize;
    public final String mimeType;
    public final boolean isMedia;
    public final String videoUrl;
    public final String videoTitle;
    public final ReplyRef quote;
    /** Key of the row's "details shown" toggle in ChatMessageAdapter.expandedKeys, or null. */
    public final String expandKey;

    public MessageItem(int a, String b, String c, boolean d, boolean e, String f, String g, String h,
            String i, long j, int l, int m, String n, Message2 o, String p, String q, String r,
            long s, long t, long u, int v, String w, long x, String y, String z, boolean A,
            UserIdentity B, ReplyRef C, String expandKey) {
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
        this.l = l;
        this.m = m;
        this.n = n;
        this.o = o;
        this.p = p;
        this.q = q;
        this.r = r;
        this.s = s;
        this.t = t;
        this.u = u;
        this.v = v;
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
        this.A = A;
        this.B = B;
        this.C = C;
        this.expandKey = expandKey;
        this.key = b;
        this.id = b;
        this.type = a;
        this.text = c;
        this.message = o;
        this.messageId = n;
        this.localId = n;
        this.senderId = f;
        this.imageUrl = p;
        this.audioUrl = r;
        this.url = w;
        this.fileName = z;
        this.fileSize = x;
        this.mimeType = y;
        this.isMedia = A;
        this.videoUrl = w;
        this.videoTitle = z;
        this.quote = C;
    }

    /** A time divider or system notice row. */
    public static MessageItem row(int type, String key, String text, long time) {
        return new MessageItem(type, key, text, false, false, null, null, null, null, time, 3, 1,
                null, null, null, null, null, 0L, 0L, 0L, 0, null, 0L, null, null, false, null,
                null, null);
    }

    /** Null-safe equality of two row values (the diff compares rows field by field). */
    public static boolean isSame(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Same content in every field the bubble shows. */
    public boolean sameContent(MessageItem other) {
        return a == other.a && b.equals(other.b) && isSame(c, other.c) && d == other.d
                && e == other.e && isSame(f, other.f) && isSame(g, other.g) && isSame(h, other.h)
                && isSame(i, other.i) && j == other.j && l == other.l && m == other.m
                && isSame(n, other.n) && o == other.o && isSame(p, other.p) && isSame(q, other.q)
                && isSame(r, other.r) && s == other.s && t == other.t && u == other.u
                && v == other.v && isSame(w, other.w) && x == other.x && isSame(y, other.y)
                && isSame(z, other.z) && A == other.A && B == other.B && C == other.C
                && isSame(expandKey, other.expandKey);
    }
}
