/*
 * Implements ProgressListener for a share session that sends items one after another. A success
 * for item index sends item index+1 through the same session, and a failure completes the session
 * with the error. Every field is typed Object so that an instance can instead hold call
 * credentials from the first constructor, and the listener methods cast the fields to the
 * share-session types.
 */
package app.chat2;

/**
 * Either carries call credentials (call id, SDK app id, room id, user id, user signature and
 * private map key, in field order) or reports the progress of one item of a share session.
 */
public final class ProgressCallback implements ProgressListener {
    public final Object callback;
    public final int index;
    public final int count;
    public final Object target;
    public final Object content;
    public final Object session;

    public ProgressCallback(String callId, int sdkAppId, int roomId, String userId, String userSig, String privateMapKey) {
        callback = callId;
        index = sdkAppId;
        count = roomId;
        target = userId;
        content = userSig;
        session = privateMapKey;
    }

    @Override
    public void onProgress(int progress) {
        int percent = Math.max(0, Math.min(100, progress));
        // Scales the item's clamped percent into the whole batch: index 1 of count 4 at 50 gives
        // (100+50)/4 = 37. The count must be nonzero.
        int overall  = (index * 100 + percent) / count;
        Math.min(99, overall);
    }

    @Override
    public void onFailure(ProtocolException error) {
        ((ShareSession) session).complete(error);
    }

    @Override
    public void onSuccess() {
        // Checks under the session lock and stops the chain if the session is closed or no longer
        // sending. The next send happens after the lock is released.
        synchronized (((ShareSession) session).lock) {
            ShareSession owner = (ShareSession) session;
            if (!owner.open || !owner.sending) return;
        }
        Math.min(99, (index + 1) * 100 / count);
        ((ShareSession) session).sendItem((ForwardTarget) target, (ShareContent) content, (DefaultCallbacks) callback, index + 1);
    }

    /**
     * Share-session form: index is zero-based within count items, and the callback, target and
     * content are passed on unchanged to each following send.
     */
    public ProgressCallback(ShareSession session, int index, int count, DefaultCallbacks callback, ForwardTarget target, ShareContent content) {
        this.session = session;
        this.index = index;
        this.count = count;
        this.callback = callback;
        this.target = target;
        this.content = content;
    }
}
