/*
 * A single class serves as a callback whose behaviour is picked by the integer kind, with target
 * holding the context object that each kind casts and uses. Most callback kinds hand a network
 * result or failure back to a ChatClient or ConversationStore: under the client's lock they first
 * confirm that the request and its sequence are still current, then remove it, then notify
 * listeners after the lock is released. A kind 18 instance owns a cache directory and saves or
 * loads one JSON home snapshot file per user, using backup and staging files so an interrupted
 * save can be recovered. A kind 19 instance keeps the in-memory current snapshot. Static helpers
 * read, strictly decode, encode and size-limit the cache files to 4 MiB.
 */
package app.home.sync;

import app.ui.AvatarCropResult;
import app.chat.RealtimeProtocol;

import app.auth.User;

import android.app.Application;
import android.widget.Toast;

import app.auth.ResultCallback;
import app.auth.ApiException;
import app.auth.AuthConfig;
import app.auth.ProfileFragment;
import app.auth.ResponseFrame;
import app.auth.SendCodeClickListener;
import app.auth.User;
import app.common.SdkRuntime;

import app.chat2.ActionRequest;
import app.chat2.ActionResult;
import app.chat2.AuthToken;
import app.chat2.ChatClient;
import app.chat2.CodedValue;
import app.chat2.ConversationBatch;
import app.chat2.ConversationPageRequest;
import app.chat2.ConversationRecord;
import app.chat2.ConversationStateListener;
import app.chat2.ConversationStore;
import app.chat2.ReadStateChange;
import app.chat2.DirectoryPage;
import app.chat2.ErrorCode;
import app.chat2.GroupMemberRecord;
import app.chat2.HomeSnapshot;
import app.chat2.ImFacade;
import app.chat2.ItemPage;
import app.chat2.KeyedQueue;
import app.chat2.OperationRequest;
import app.chat2.PickerActions;
import app.chat2.ProtocolException;
import app.chat2.RequestEntry;
import app.chat2.ResultCallback2;
import app.chat2.ResultCallback3;
import app.chat2.RoleEntry;
import app.chat2.SearchRequest;
import app.chat2.SearchResults;
import app.chat2.UserUpdateListener;
import app.chat2.SessionRef;
import app.chat2.Subscription;
import app.chat2.UnreadCounts;
import app.chat2.UserIdentity;
import app.chat2.UserProfile;
import app.chat2.ConversationProfile;
import app.chat2.WrappedException;

import app.media.codec.CallbackHolder;

import app.compat.CompatHelper;

import app.session.SessionTask;


import com.melnobex.host.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both result interfaces, so one instance can receive onResult, onError and onFailure
 * for whichever kind it was built with.
 */
public class HomeSnapshotStore
        implements
            ResultCallback,
            ResultCallback3 {
    /**
     * The kind 18 constructor sets this to a File directory and the kind 19 constructor sets it to
     * an AtomicReference. For every other kind it is the object passed to the two-argument
     * constructor, cast to the expected type each time a callback fires.
     */
    public final Object target;
    /**
     * Selects the switch branch in onResult, onError and onFailure; 18 and 19 are set only by the
     * dedicated constructors.
     */
    public final int kind;

    /**
     * Completes the head request of a per-conversation queue and promotes the next queued request,
     * notifying every waiter of the finished one.
     */
    private void handleConversationState(Object result) {
        ReadStateChange response = (ReadStateChange) result;
        CallbackHolder holder = (CallbackHolder) this.target;
        ConversationStore loader = (ConversationStore) holder.loader;
        RequestEntry entry = (RequestEntry) holder.request;
        loader.getClass();
        // A response whose conversation id or action differs from what the entry asked for fails
        // the entry instead of being delivered.
        if (!entry.cursor.equals(response.conversation.conversationId) || entry.state.action != response.action) {
            loader.failConversation(entry, new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Conversation state response does not match its request"));
        } else if (entry.cancelled.compareAndSet(false, true)) {
            ArrayList waiters;
            RequestEntry next;
            synchronized (loader.lock) {
                KeyedQueue queue = (KeyedQueue) loader.conversations.get(entry.cursor);
                // If the queue has gone or another entry is now current, the response is stale and
                // is dropped without notifying anyone, although the entry stays marked as
                // cancelled.
                if (queue == null || queue.current != entry) {
                    return;
                }

                ArrayList pending;
                // The waiters are copied and the original list is cleared under the lock, so
                // listeners run outside the lock and cannot be notified twice.
                waiters = new ArrayList<>(pending = entry.waiters);
                pending.clear();
                entry.connection = null;
                // The next waiting entry becomes current; a null here leaves the queue with no
                // current entry and nothing to schedule.
                next = (RequestEntry) queue.waiting.pollFirst();
                queue.current = next;
            }

            for (ConversationStateListener listener : (ArrayList<ConversationStateListener>) waiters) {
                // A RuntimeException from one listener is swallowed so the remaining listeners are
                // still called.
                try {
                    listener.onState(response);
                } catch (RuntimeException ignored) {
                }
            }

            // The following request is started only after its predecessor's listeners have run and
            // the lock has been released.
            if (next != null) {
                loader.scheduleRefresh(next);
            }
        }
    }

    /**
     * Applies a refreshed user profile to the active session, but only for the subscription and
     * sequence that issued the request.
     */
    private void applyUpdatedSession(Object result) {
        UserProfile profile = (UserProfile) result;
        SessionTask task = (SessionTask) this.target;
        ChatClient client = (ChatClient) task.target;
        Subscription subscription = (Subscription) task.argument;
        long sequence = task.serial;
        client.getClass();
        User user = profile.toSummary();
        boolean changed;
        UserUpdateListener listener;
        ProtocolException error;
        synchronized (client.lock) {
            if (!client.isCurrentSubscription(subscription) || subscription.sequence != sequence) {
                return;
            }
            // A profile for a different user is a protocol error. The subscription is still marked
            // ready and the pending slot is cleared so it does not stay open.
            if (!subscription.channel.userId.equals(user.userId)) {
                subscription.ready = true;
                client.pendingSubscription = null;
                error = new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Updated user does not match the current session");
                listener = null;
                changed = false;
            } else {
                SessionTask session;
                // The new session keeps the user summary from the response and carries over the
                // old session's string argument and serial.
                client.activeSession = new SessionTask(user, (String) (session = subscription.session).argument, session.serial);
                client.currentProfile = profile;
                subscription.ready = true;
                subscription.lastState = null;
                client.pendingSubscription = null;
                listener = client.sessionListener;
                // True when the previous session user's avatar differs from the subscription
                // channel's avatar; this triggers the extra frame dispatch after completion.
                changed = !Objects.equals(((User) subscription.session.target).avatar, subscription.channel.avatar);
                error = null;
            }
        }

        // Listener calls and completion happen after the lock is released, and the error path
        // notifies no listener.
        if (error != null) {
            client.finishSubscription(subscription, error);
        } else {
            if (listener != null) {
                listener.onUserUpdated(user);
            }

            client.finishSubscription(subscription, null);
            if (changed) {
                // The frame is dispatched only after the subscription is finished, so
                // finishSubscription runs before this dispatch.
                client.dispatch(new ResponseFrame(2), true);
            }
        }
    }

    /**
     * Delivers an action result once. The request is removed under the lock only while it is still
     * current for its sequence, and a superseded request gets no callback.
     */
    private void deliverActionOutcome(Object result) {
        ActionResult outcome = (ActionResult) result;
        SessionTask task = (SessionTask) this.target;
        ChatClient client = (ChatClient) task.target;
        ActionRequest request = (ActionRequest) task.argument;
        long sequence = task.serial;
        synchronized (client.lock) {
            if (!client.isCurrentAction(request, sequence)) {
                return;
            }

            client.removeAction(request);
        }

        // The alternate flag decides which of the two callback methods receives the result; both
        // receive the same request key.
        if (request.alternate) {
            request.callback.onAlternateResult(request.requestKey, outcome);
        } else {
            request.callback.onResult(request.requestKey, outcome);
        }
    }

    /**
     * Same rule as for actions, applied to searches: a stale search sequence drops the result,
     * otherwise the search is removed and its callback gets the results.
     */
    private void deliverActionResult(Object result) {
        SearchResults results = (SearchResults) result;
        SessionTask task = (SessionTask) this.target;
        ChatClient client = (ChatClient) task.target;
        SearchRequest request = (SearchRequest) task.argument;
        long sequence = task.serial;
        synchronized (client.lock) {
            if (!client.isCurrentSearch(request, sequence)) {
                return;
            }

            client.removeSearch(request);
        }

        request.callback.onResult(request.requestKey, results);
    }

    /**
     * Confirms that the response echoes the record's key before completing; on a match the record
     * is removed and its owner's pending work is cancelled.
     */
    private void completeWithResponse(Object result) {
        AuthToken response = (AuthToken) result;
        SessionRef ref = (SessionRef) this.target;
        ChatClient client = ref.client;
        ConversationRecord record = ref.record;
        long sequence = ref.sequence;
        client.getClass();
        // Objects.equals treats a null key and a null response value as a match.
        if (!Objects.equals(record.key, response.value)) {
            client.failRecord(
                    record,
                    sequence,
                    new ProtocolException(ErrorCode.PROTOCOL_ERROR, "User report response request id mismatched")
            );
        } else {
            synchronized (client.lock) {
                if (!client.isCurrentRecord(record, sequence)) {
                    return;
                }

                client.removeRecord(record);
            }

            record.owner.cancelPending();
        }
    }

    /**
     * Completes a record without any id check, informing the record owner first and then the
     * client, each with the record kind and the returned profile.
     */
    private void handleReportResponse(Object result) {
        ConversationProfile token = (ConversationProfile) result;
        SessionRef ref = (SessionRef) this.target;
        ChatClient client = ref.client;
        ConversationRecord record = ref.record;
        long sequence = ref.sequence;
        synchronized (client.lock) {
            if (!client.isCurrentRecord(record, sequence)) {
                return;
            }

            client.removeRecord(record);
        }

        record.owner.onOperationCompleted(record.kind, token);
        client.onRecordToken(record.kind, token);
    }

    /**
     * Merges one page of conversations into the current home snapshot and completes every waiter
     * of the page request, whether it succeeded or failed.
     */
    private void applyHomeState(Object result) {
        ConversationBatch batch = (ConversationBatch) result;
        SessionTask task = (SessionTask) this.target;
        ChatClient client = (ChatClient) task.target;
        ConversationPageRequest request = (ConversationPageRequest) task.argument;
        long sequence = task.serial;

        HomeSnapshot snapshot;
        ProtocolException exception;
        String userId;
        ArrayList waiters;
        synchronized (client.lock) {
            if (!(client.isCurrentPageRequest(request) && request.sequence == sequence)) {
                return;
            }

            HomeSnapshot old = client.snapshotStore.getSnapshot();
            snapshot = null;
            // The page applies only when it continues the snapshot in place. A request made with
            // cursor c2 fails as CANCELLED if the snapshot's next cursor has since become c3 or
            // the snapshot is gone.
            if (old != null && request.stateId.equals(old.nextCursor)) {
                try {
                    snapshot = old.merge(batch);
                    // Normalization can throw. In that case snapshot already holds the merged
                    // value but userId stays null, so the persist step below is skipped and the
                    // stored snapshot is unchanged.
                    snapshot = client.normalizeSnapshot(snapshot, request.options, false, true).snapshot;
                    client.snapshotStore.setSnapshot(snapshot);
                    // The pending page slot is cleared only on success.
                    client.pendingPageRequest = null;
                    userId = ((User) client.activeSession.target).userId;
                    exception = null;
                } catch (ProtocolException e) {
                    exception = e;
                    userId = null;
                }
            } else {
                exception = new ProtocolException(ErrorCode.CANCELLED, "The conversation page was superseded by newer home state");
                userId = null;
            }
            // The request is removed and its waiters are taken on every path that reaches here, so
            // each waiter is completed once by completeAll, with a null exception on success.
            waiters = client.removePageRequest(request);
        }

        // Disk persistence and change notification run outside the lock and only after a fully
        // successful merge.
        if (snapshot != null && userId != null) {
            client.persistSnapshot(request.scope, userId, snapshot);
            client.notifySnapshotChanged();
        }

        ChatClient.completeAll(waiters, exception);
    }

    private void ignoreFailure(ApiException apiException) {
    }

    /**
     * Resolves a WebSocket URL from the config and passes it to the chat client, doing nothing
     * once the activity is finishing or destroyed.
     */
    private void updateWebSocketUrl(Object result) {
        AuthConfig config = (AuthConfig) result;
        if (!((MainActivity) this.target).isFinishing() && !((MainActivity) this.target).isDestroyed()) {
            try {
                String url = ((MainActivity) target).appState.resolveWebSocketUrl(config);
                SdkRuntime instance = ImFacade.instance;
                String wsUrl;
                if (url != null) {
                    // A blank URL becomes null rather than being validated, so whitespace clears
                    // the URL instead of failing validation.
                    if (!url.trim().isEmpty()) {
                        url = RealtimeProtocol.validateWebSocketUrl(url);
                    } else {
                        url = null;
                    }

                    wsUrl = url;
                } else {
                    wsUrl = null;
                }

                // The instance that is used is the one read while holding the facade class
                // monitor.
                synchronized (ImFacade.class) {
                    instance = ImFacade.instance;
                }

                if (instance == null) {
                    // Thrown and caught just below, as is any validation ProtocolException, so a
                    // failure leaves the client's current URL untouched.
                    throw new ProtocolException(ErrorCode.NOT_INITIALIZED, "Acme Chat must be initialized before updating WebSocket URL");
                }

                ((ChatClient) instance.fourth).setWebSocketUrl(wsUrl);
            } catch (ProtocolException e) {
            }
        }
    }

    /**
     * Reads one cache file and rejects it unless its version is exactly 1 and its server URL and
     * user id match the expected identity, which keeps one account from loading another's cache.
     * JSON, protocol and decoding errors become WrappedException, while plain read failures stay
     * IOException; loadSnapshot treats the two differently.
     */
    public static HomeSnapshot readSnapshotFile(File file, UserIdentity identity) throws IOException, WrappedException {
        try {
            JSONObject json = new JSONObject(decodeUtf8(readFileBytes(file)));
            if (CompatHelper.readIntInRange(json, "version", 1, 1) != 1) {
                throw CompatHelper.protocolError("Cache version is unsupported");
            } else {
                String serverUrl = CompatHelper.readString(json, "server_url", 8192, false);
                String userId = CompatHelper.readString(json, "user_id", 64, false);
                if (!identity.serverUrl.equals(serverUrl) || !identity.userId.equals(userId)) {
                    throw CompatHelper.protocolError("Cache scope does not match the file name");
                } else {
                    return HomeSnapshot.fromJson(
                            200,
                            CompatHelper.readObject(json, "snapshot")
                    );
                }
            }
        } catch (JSONException | ProtocolException | CharacterCodingException ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * Builds a name in the same directory, for example abc.json with .bak becomes abc.json.bak.
     */
    public static File siblingFile(File file, String suffix) {
        return new File(file.getParentFile(), file.getName() + suffix);
    }

    /**
     * Reads a whole file, rejecting empty files and files over 4 MiB with WrappedException.
     * File.length returns 0 for a missing file, so a missing file is rejected the same way.
     */
    public static byte[] readFileBytes(File file) throws IOException, WrappedException {
        long length = file.length();
        // A length of exactly 4194304 passes and 4194305 fails.
        if (length > 0L && length <= 4194304L) {

            byte[] data;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                // The buffer is sized to the reported length to avoid regrowth in the usual case.
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) length)) {
                    int total = 0;
                    byte[] buffer = new byte[8192];

                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }

                        total += read;
                        // The byte count is checked again while reading because the file can grow
                        // after length() was taken.
                        if (total > 4194304) {
                            throw new WrappedException(null);
                        }

                        outputStream.write(buffer, 0, read);
                    }

                    data = outputStream.toByteArray();
                }
            }

            return data;
        } else {
            throw new WrappedException(null);
        }
    }

    /**
     * REPORT makes malformed or unmappable bytes throw instead of being replaced with U+FFFD, so a
     * damaged cache is rejected rather than half-parsed.
     */
    public static String decodeUtf8(byte[] data) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString();
    }

    /**
     * Builds the same envelope that readSnapshotFile checks: version 1, server URL, user id and
     * the snapshot JSON.
     */
    public static byte[] encodeSnapshot(UserIdentity identity, HomeSnapshot snapshot) throws IOException {
        try {
            byte[] bytes = new JSONObject()
                    .put("version", 1)
                    .put("server_url", identity.serverUrl)
                    .put("user_id", identity.userId)
                    .put("snapshot", snapshot.toJson())
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);

            // This limit matches the read limit, so any file written here can be read back by
            // readFileBytes.
            if (bytes.length > 4194304) {
                throw new IOException("Home snapshot cache exceeds the size limit");
            }
            return bytes;
        } catch (JSONException ex) {
            throw new IOException("Unable to encode the home snapshot", ex);
        }
    }

    /**
     * The result of delete is ignored; callers use this for cleanup where failure is tolerable.
     */
    public static void deleteQuietly(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A missing file counts as success; name appears only in the error message.
     */
    public static void deleteOrThrow(File file, String name) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to delete " + name);
        }
    }

    @Override
    public void onResult(Object data) {
        // Each kind casts data and target to its own types, so an instance must only be registered
        // for results that match its kind.
        switch (kind) {
            case 11: {
                // The user's avatar field is what gets passed to onAccessToken.
                String token = ((User) data).avatar;
                ((AvatarCropResult) target).onAccessToken(token);
                return;
            }
            case 12:
                updateWebSocketUrl(data);
                return;
            case 13: {
                Void v = (Void) data;
                // The result value is unused; a successful call just triggers sign-out for the
                // owner.
                ProfileFragment.signOut(((SendCodeClickListener) target).owner);
                return;
            }
            case 14: {
                User user = (User) data;
                ProfileFragment fragment = (ProfileFragment) target;
                // Updates the fragment only while it is added.
                if (fragment.isAdded()) {
                    fragment.profile = user;
                    fragment.updateViews();
                    fragment.setSaving(false);
                    // The activity copy of the user is refreshed only when the fragment is hosted
                    // by MainActivity.
                    if (fragment.getActivity() instanceof MainActivity) {
                        ((MainActivity) fragment.getActivity()).updateUser(user);
                    }
                }
                return;
            }
            case 20: {
                app.chat2.CallSnapshot holder = (app.chat2.CallSnapshot) data;
                ((ResultCallback2) target).onResult(holder);
                return;
            }
            case 21:
                applyHomeState(data);
                return;
            case 22:
                handleConversationState(data);
                return;
            case 23:
                applyUpdatedSession(data);
                return;
            case 24:
                deliverActionOutcome(data);
                return;
            case 25:
                deliverActionResult(data);
                return;
            case 26: {
                DirectoryPage page = (DirectoryPage) data;
                OperationRequest operation = (OperationRequest) target;
                switch (operation.kind) {
                    case 0:
                        ChatClient.completeOperation(operation.client, operation.request, operation.sequence, page);
                        break;
                    case 1:
                        ChatClient.completeOperation(operation.client, operation.request, operation.sequence, page);
                        break;
                    default:
                        ChatClient.completeOperation(operation.client, operation.request, operation.sequence, page);
                        break;
                }
                return;
            }
            case 27:
                completeWithResponse(data);
                return;
            case 28:
                handleReportResponse(data);
                return;
            // Group member requests: after the staleness check, an unread count taken from the
            // result is applied to the snapshot, persisted, and broadcast, and then the raw result
            // goes to the request owner.
            default: {
                SessionTask task = (SessionTask) this.target;
                ChatClient client = (ChatClient) task.target;
                GroupMemberRecord request = (GroupMemberRecord) task.argument;
                long sequence = task.serial;
                client.getClass();
                // Starts empty so dispatchEvents receives an empty list when no count is applied.
                ArrayList pending = new ArrayList<>();
                HomeSnapshot snapshot;
                String userId;
                AuthToken token;
                synchronized (client.lock) {
                    if (!client.isCurrentMemberRequest(request, sequence)) {
                        return;
                    }

                    client.removeMemberRequest(request);
                    // Only some result types carry an unread count.
                    int unreadCount;
                    if (data instanceof PickerActions) {
                        unreadCount = ((PickerActions) data).unreadCount;
                    } else if (data instanceof RoleEntry) {
                        unreadCount = ((RoleEntry) data).roleId;
                    } else if (data instanceof ItemPage) {
                        unreadCount = ((ItemPage) data).limit;
                    } else if (data instanceof CodedValue) {
                        unreadCount = ((CodedValue) data).code;
                    } else {
                        // Minus one marks a result with no count; only values of 0 or more change
                        // the snapshot.
                        unreadCount = -1;
                    }
                    HomeSnapshot current = client.snapshotStore.getSnapshot();
                    if (unreadCount >= 0 && current != null) {
                        // Only the second count is replaced; for example, with 12 unread messages
                        // and a result count of 5 the new counts are (12, 5).
                        snapshot = current.withLimits(new UnreadCounts(current.unreadMessages, unreadCount));
                        client.snapshotStore.setSnapshot(snapshot);
                        userId = ((User) client.activeSession.target).userId;
                        pending = client.collectUnreadEvents(new UnreadCounts(snapshot.unreadMessages, unreadCount), false);
                    } else {
                        snapshot = null;
                        userId = null;
                    }
                    if (data instanceof PickerActions) {
                        // Only PickerActions results carry a token to apply after the events are
                        // dispatched.
                        token = ((PickerActions) data).token;
                    } else {
                        token = null;
                    }
                }
                if (snapshot != null && userId != null) {
                    // Persisted under the client's base URL as scope, outside the lock.
                    client.persistSnapshot(client.baseUrl, userId, snapshot);
                }
                client.dispatchEvents(pending);
                if (token != null) {
                    client.applyToken(token);
                }
                // The owner receives the original result whether or not the snapshot changed.
                request.owner.postResult(request.policy, data, null);
                return;
            }
        }
    }

    @Override
    public void onError(ApiException apiException) {
        // Kind 11 forwards the message text, kind 12 drops the error, kind 13 signs out just as on
        // success, and every other kind treats the target as a ProfileFragment.
        switch (this.kind) {
            case 11:
                ((AvatarCropResult) this.target).onError(apiException.getMessage());
                return;
            case 12:
                break;
            case 13:
                ProfileFragment.signOut(((SendCodeClickListener) target).owner);
                break;
            default:
                ProfileFragment fragment = (ProfileFragment) this.target;
                // The error is ignored when the fragment is no longer added.
                if (!fragment.isAdded()) {
                    return;
                }

                fragment.setSaving(false);
                CharSequence message;
                // A null or empty message falls back to a string resource.
                if (apiException.getMessage() != null && !apiException.getMessage().isEmpty()) {
                    message = apiException.getMessage();
                } else {
                    message = fragment.getString(2131821322);
                }

                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(fragment.requireContext(), message, 0).show();
                return;
        }
    }

    @Override
    public void onFailure(ProtocolException error) {
        // Each kind passes the error to the matching fail method with the same request and
        // sequence that its success path checks, so failure and success go through the same
        // staleness key.
        switch (this.kind) {
            case 20:
                ((ResultCallback2) this.target).onFailure(error);
                return;
            case 21: {
                SessionTask task = (SessionTask) this.target;
                ConversationPageRequest request = (ConversationPageRequest) task.argument;
                long sequence = task.serial;
                ((ChatClient) task.target).failPageRequest(request, sequence, error);
                return;
            }
            case 22: {
                CallbackHolder holder = (CallbackHolder) this.target;
                RequestEntry entry = (RequestEntry) holder.request;
                ((ConversationStore) holder.loader).failConversation(entry, error);
                return;
            }
            case 23: {
                SessionTask task = (SessionTask) this.target;
                Subscription subscription = (Subscription) task.argument;
                long sequence = task.serial;
                ((ChatClient) task.target).failSubscription(subscription, sequence, error);
                return;
            }
            case 24: {
                SessionTask task = (SessionTask) this.target;
                ActionRequest request = (ActionRequest) task.argument;
                long sequence = task.serial;
                ((ChatClient) task.target).failAction(request, sequence, error);
                return;
            }
            case 25: {
                SessionTask task = (SessionTask) this.target;
                SearchRequest request = (SearchRequest) task.argument;
                long sequence = task.serial;
                ((ChatClient) task.target).failSearch(request, sequence, error);
                return;
            }
            case 26: {
                OperationRequest op = (OperationRequest) target;
                switch (op.kind) {
                    case 0:
                        op.client.failOperation(op.request, op.sequence, error);
                        break;
                    case 1:
                        op.client.failOperation(op.request, op.sequence, error);
                        break;
                    default:
                        op.client.failOperation(op.request, op.sequence, error);
                        break;
                }
                return;
            }
            // Kinds 27 and 28 both fail the record through failRecord with the record's sequence.
            case 27: {
                SessionRef ref = (SessionRef) target;
                ref.client.failRecord(
                        ref.record,
                        ref.sequence,
                        error
                );
                return;
            }
            case 28: {
                SessionRef ref = (SessionRef) target;
                ref.client.failRecord(
                        ref.record,
                        ref.sequence,
                        error
                );
                return;
            }
            default: {
                SessionTask task = (SessionTask) this.target;
                GroupMemberRecord request = (GroupMemberRecord) task.argument;
                long sequence = task.serial;
                ((ChatClient) task.target).failMemberRequest(request, sequence, error);
                return;
            }
        }
    }

    /**
     * Valid only on a kind 19 instance; it returns null until setSnapshot has been called.
     */
    public HomeSnapshot getSnapshot() {
        return (HomeSnapshot) ((AtomicReference) this.target).get();
    }

    /**
     * Writes the snapshot with a crash-tolerant sequence: write to a .new staging file and sync
     * it, move the current file to .bak, rename the staging file into place, then delete the
     * backup. It is synchronized with loadSnapshot on this instance.
     */
    public void saveSnapshot(UserIdentity identity, HomeSnapshot snapshot) throws IOException {
        synchronized (this) {
            Objects.requireNonNull(snapshot, "snapshot");
            File directory = (File) this.target;
            // Proceeds when the path is already a directory or when it is absent and mkdirs
            // succeeds; an existing plain file at the path fails.
            if (!(directory.isDirectory() || !directory.exists() && directory.mkdirs())) {
                throw new IOException("Unable to create the home snapshot cache directory");
            } else {
                File file = new File((File) this.target, identity.userHash + ".json");
                File backup = siblingFile(file, ".bak");
                File staging = siblingFile(file, ".new");
                // A leftover .bak means an earlier save was interrupted. With the main file
                // present the backup is stale and is removed; without it, the backup is restored
                // as the main file.
                if (backup.exists()) {
                    if (file.exists()) {
                        deleteOrThrow(backup, "stale backup file");
                    } else if (!backup.renameTo(file)) {
                        throw new IOException("Unable to recover the previous home snapshot");
                    }
                }

                deleteOrThrow(staging, "stale staging file");
                // Encoding happens before the staging file is created, so an oversize or
                // unencodable snapshot leaves the existing files untouched.
                byte[] data = encodeSnapshot(identity, snapshot);
                try (FileOutputStream stream = new FileOutputStream(staging)) {
                    stream.write(data);
                    stream.flush();
                    // Syncing forces the bytes to disk before the rename, so a crash cannot
                    // publish an empty or partial file.
                    stream.getFD().sync();
                }

                // Keep the previous file as a backup until the new one is in place.
                if (file.exists() && !file.renameTo(backup)) {
                    deleteQuietly(staging);
                    throw new IOException("Unable to preserve the previous home snapshot");
                }

                // If publishing fails after the old file was moved aside, the backup is moved back
                // so a readable snapshot remains.
                if (!staging.renameTo(file)) {
                    if (!file.exists() && backup.exists()) {
                        backup.renameTo(file);
                    }
                    deleteQuietly(staging);
                    throw new IOException("Unable to publish the new home snapshot");
                }

                // The backup is dropped only once the new file is in place.
                deleteQuietly(backup);
            }
        }
    }

    /**
     * Returns the cached snapshot for the identity, or null, after trying the main file and then
     * the backup. Files that fail validation are deleted; files that fail with IOException are
     * kept for a later attempt; the staging file is always removed.
     */
    public HomeSnapshot loadSnapshot(UserIdentity userIdentity) {
        synchronized (this) {
            File file = new File((File) this.target, userIdentity.userHash + ".json");
            File backup = siblingFile(file, ".bak");
            File staging = siblingFile(file, ".new");
            boolean deleteBackup = true;
            boolean deleteFile;
            if (file.isFile()) {
                // WrappedException means the content is invalid, so the file stays marked for
                // deletion; an IOException clears the mark.
                deleteFile = true;
                try {
                    HomeSnapshot snapshot = readSnapshotFile(file, userIdentity);
                    deleteQuietly(backup);
                    deleteQuietly(staging);
                    // A valid main file makes any backup or staging leftovers obsolete.
                    return snapshot;
                } catch (WrappedException e) {
                } catch (IOException e) {
                    deleteFile = false;
                }
            } else {
                deleteFile = false;
            }

            // Fall back to the backup left behind by an interrupted save.
            if (backup.isFile()) {
                try {
                    HomeSnapshot snapshot = readSnapshotFile(backup, userIdentity);
                    // For example, with a corrupt main file and a valid backup, the main file is
                    // deleted and the backup is renamed into its place and returned.
                    if (deleteFile) {
                        deleteQuietly(file);
                    }

                    // If the main file could not be read but was not marked for deletion, it is
                    // kept and the backup stays as .bak.
                    if (!file.exists()) {
                        backup.renameTo(file);
                    }

                    deleteQuietly(staging);
                    return snapshot;
                } catch (WrappedException e) {
                } catch (IOException e) {
                    deleteBackup = false;
                }
            } else {
                deleteBackup = false;
            }

            if (deleteFile) {
                deleteQuietly(file);
            }

            if (deleteBackup) {
                deleteQuietly(backup);
            }

            deleteQuietly(staging);
            // Nothing readable was found; only files proven invalid are deleted by the steps
            // above.
            return null;
        }
    }

    /**
     * Null is rejected, so after the first set the current snapshot is never cleared back to null.
     */
    public void setSnapshot(HomeSnapshot snapshot) {
        AtomicReference reference = (AtomicReference) this.target;
        Objects.requireNonNull(snapshot, "snapshot");
        reference.set(snapshot);
    }

    /**
     * The directory sits under the no-backup files directory, which Android excludes from
     * automatic backup. It is not created here; saveSnapshot creates it when needed.
     */
    public HomeSnapshotStore(Application application) {
        kind = 18;
        Objects.requireNonNull(application, "application");
        this.target = new File(application.getNoBackupFilesDir(), "acmechat/home");
    }

    public HomeSnapshotStore(int kind) {
        this.kind = kind;
        // Kind 19 holds the current snapshot in an AtomicReference; the other kinds of this form are library-only (HomeSnapshotStore.lib.java).
        switch (kind) {
            case 19:
                this.target = new AtomicReference<>();
                return;
            default:
                throw new IllegalArgumentException("HomeSnapshotStore(int) serves kind 19 only, not " + kind);
        }
    }

    /**
     * The target type is not checked here; a mismatch with kind shows up as a ClassCastException
     * when a callback fires.
     */
    public HomeSnapshotStore(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

}
