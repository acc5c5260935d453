package app.chat2;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Creating a group from the friend picker: the friend directory to pick members from and the
 * create request. Once closed it delivers nothing more and its directory is closed too.
 */
public final class GroupCreateSession implements AutoCloseable {
    public final Object lock = new Object();
    public final ChatClient owner;
    public final MainThreadExecutor callbacks;
    /** The friends to pick members from. */
    public final MemberDirectory directory;
    public boolean open = true;

    public GroupCreateSession(ChatClient owner, MainThreadExecutor callbacks, MemberDirectory directory) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.callbacks = Objects.requireNonNull(callbacks, "callbackDispatcher");
        this.directory = Objects.requireNonNull(directory, "directory");
    }

    /**
     * Creates a group with the picked friends (their user ids); requestId makes a repeated
     * create answer with the same group. callback hears the new group's StateHolder or the error.
     */
    public void createGroup(String requestId, ArrayList picked, ChatSdkDispatcher callback) throws ProtocolException {
        Objects.requireNonNull(requestId, "requestId");
        Objects.requireNonNull(callback, "callback");
        if (picked.isEmpty() || picked.size() > 499) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "A group needs 1 to 499 members");
        }
        ArrayList<String> memberIds = new ArrayList<>(picked.size());
        for (Object item : picked) {
            memberIds.add((String) item);
        }
        synchronized (lock) {
            if (!open) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Group creation is closed");
            }
        }
        owner.createGroup(this, requestId, memberIds, callback);
    }

    /** Hands the outcome of a create to its callback on the main thread (app.tasks.DispatchTask 4). */
    public void deliver(MainThreadExecutor executor, long localId, Object result, ProtocolException error) {
        PendingMessage record;
        synchronized (owner.lock) {
            record = owner.groupCreates.remove(localId);
        }
        if (record == null) {
            return;
        }
        executor.runOnMainThread(new app.tasks.DispatchTask(this, error, record.attachments, result, 4));
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            open = false;
        }
        owner.closeGroupCreate(this);
        directory.close();
    }
}
