package app.chat2;

import java.util.ArrayDeque;

/**
 * Share jobs waiting for their turn to upload, oldest first; the client starts the next one when
 * the running upload ends and drops a job whose share page closed.
 */
public final class UploadQueue {
    public final ArrayDeque<ShareJob> jobs = new ArrayDeque<>();
}
