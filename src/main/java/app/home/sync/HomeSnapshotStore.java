package app.home.sync;

import A.f;

import app.chat.ChatSessionHolder;
import app.chat.RealtimeProtocol;

import app.model.Quote;

import K1.h_2;

import android.app.Application;
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.J_2;

import app.auth.ResultCallback;
import app.auth.ApiException;
import app.auth.AuthConfig;
import app.auth.ProfileFragment;
import app.auth.ResponseFrame;
import app.auth.SendCodeClickListener;
import app.auth.UserInfo;

import app.chat2.ActionRequest;
import app.chat2.ActionResult;
import app.chat2.AuthToken;
import app.chat2.ChatClient;
import app.chat2.CodedValue;
import app.chat2.ConversationBatch;
import app.chat2.ConversationPageRequest;
import app.chat2.ConversationRecord;
import app.chat2.ConversationStateListener;
import app.chat2.ConversationStateLoader;
import app.chat2.ConversationStateResponse;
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
import app.chat2.SessionListener;
import app.chat2.SessionRef;
import app.chat2.Subscription;
import app.chat2.UnreadCount;
import app.chat2.UserIdentity;
import app.chat2.UserProfile;
import app.chat2.UserReportResponse;
import app.chat2.WrappedException;

import app.common.Holder;

import app.compat.CompatHelper;

import app.session.SessionTask;

import app.ws.Connection;
import app.ws.HandshakeException;

import app.home.sync.b_2;

import com.melnobex.host.MainActivity;

import f1.d_2;

import j.g_2;
import j.k_2;
import j.m_2;
import j.o_2;

import k.H0_2;
import k.Y0_2;
import k.a0_2;
import k.l_2;
import k.p_2;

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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose behaviour depends on kind: each callback branch casts target to the type that kind
 * expects. A store built with a mismatched kind and target fails with ClassCastException on first
 * use. Kind 18 is the on-disk snapshot cache, kind 19 is the in-memory snapshot holder, and kinds
 * 20 to 28 plus the default route API results to ChatClient.
 */
public class HomeSnapshotStore
        implements
            d_2,
            H0_2,
            ResultCallback,
            j.x_2,
            k_2,
            a0_2,
            ResultCallback3 {
    /**
     * Typed only as Object; its real type is fixed by kind when constructed.
     */
    public final Object target;
    public final int kind;

    public HomeSnapshotStore(Uri uri, ClipDescription description, Uri linkUri) {
        kind = 1;
        // API level 25 and above use d0.f; older levels use ChatSessionHolder with the same three
        // values.
        if (Build.VERSION.SDK_INT >= 25) {
            target = new d0.f(uri, description, linkUri);
        } else {
            target = new ChatSessionHolder(uri, description, linkUri, 13, false);
        }
    }

    private void handleConversationState(Object result) {
        ConversationStateResponse response = (ConversationStateResponse) result;
        Holder holder = (Holder) this.target;
        ConversationStateLoader loader = (ConversationStateLoader) holder.loader;
        RequestEntry entry = (RequestEntry) holder.request;
        loader.getClass();
        // A response for another conversation or revision fails the entry with PROTOCOL_ERROR
        // instead of completing it.
        if (!entry.cursor.equals(response.conversation.id) || entry.state.revision != response.revision) {
            loader.fail(entry, new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Conversation state response does not match its request"));
        } else if (entry.cancelled.compareAndSet(false, true)) {
            ArrayList waiters;
            RequestEntry next;
            synchronized (loader.lock) {
                KeyedQueue queue = (KeyedQueue) loader.queues.get(entry.cursor);
                // The entry may have been removed or replaced in its queue in the meantime; then
                // nobody is notified and no next entry is started.
                if (queue == null || queue.current != entry) {
                    return;
                }

                ArrayList pending;
                // Waiters are copied and the original list cleared under the lock, so listeners
                // run outside it and each is notified at most once.
                waiters = new ArrayList<>(pending = entry.waiters);
                pending.clear();
                entry.connection = null;
                next = (RequestEntry) queue.pending.pollFirst();
                queue.current = next;
            }

            for (ConversationStateListener listener : (ArrayList<ConversationStateListener>) waiters) {
                // A throwing listener must not stop the others or keep the next queued entry from
                // starting.
                try {
                    listener.onState(response);
                } catch (RuntimeException ignored) {
                }
            }

            // The next pending entry for the same cursor starts only after the current one has
            // delivered its result.
            if (next != null) {
                loader.start(next);
            }
        }
    }

    private void applyUpdatedSession(Object result) {
        UserProfile profile = (UserProfile) result;
        SessionTask task = (SessionTask) this.target;
        ChatClient client = (ChatClient) task.target;
        Subscription subscription = (Subscription) task.extra;
        long sequence = task.sequence;
        client.getClass();
        Quote user = profile.toSummary();
        boolean changed;
        SessionListener listener;
        ProtocolException error;
        synchronized (client.lock) {
            // Results from a replaced subscription, or an older sequence of the same one, are
            // ignored.
            if (!client.isCurrentSubscription(subscription) || subscription.sequence != sequence) {
                return;
            }
            // The updated profile must be for the same user id as the subscription; otherwise the
            // subscription ends with PROTOCOL_ERROR and the session is left as it was.
            if (!((String) subscription.user.first).equals((String) user.first)) {
                subscription.done = true;
                client.pendingSubscription = null;
                error = new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Updated user does not match the current session");
                listener = null;
                changed = false;
            } else {
                SessionTask session;
                client.session = new SessionTask(user, (String) (session = subscription.session).extra, session.sequence);
                client.profileData = profile.profileData;
                subscription.done = true;
                subscription.pending = null;
                client.pendingSubscription = null;
                listener = client.sessionListener;
                // Compares the fourth field of the previous session user with that of the
                // subscription user; only a change there triggers the extra dispatch below.
                changed = !((String) ((Quote) subscription.session.target).fourth).equals((String) subscription.user.fourth);
                error = null;
            }
        }

        if (error != null) {
            client.finishSubscription(subscription, error);
        } else {
            // The listener and finishSubscription run outside the client lock, after the new
            // session is already in place.
            if (listener != null) {
                listener.onUserUpdated(user);
            }

            client.finishSubscription(subscription, null);
            if (changed) {
                client.dispatch(new ResponseFrame(2), true);
            }
        }
    }

    private void deliverActionOutcome(Object result) {
        ActionResult outcome = (ActionResult) result;
        SessionTask task = (SessionTask) this.target;
        ChatClient client = (ChatClient) task.target;
        ActionRequest request = (ActionRequest) task.extra;
        long sequence = task.sequence;
        synchronized (client.lock) {
            // Stale or already removed requests are dropped, so a callback fires at most once per
            // request and sequence.
            if (!client.isCurrentAction(request, sequence)) {
                return;
            }

            client.removeAction(request);
        }

        // alternate picks which callback method receives the same outcome.
        if (request.alternate) {
            request.callback.onAlternateResult(request.requestKey, outcome);
        } else {
            request.callback.onResult(request.requestKey, outcome);
        }
    }

    private void deliverActionResult(Object result) {
        SearchResults results = (SearchResults) result;
        SessionTask task = (SessionTask) this.target;
        ChatClient client = (ChatClient) task.target;
        SearchRequest request = (SearchRequest) task.extra;
        long sequence = task.sequence;
        synchronized (client.lock) {
            // Same staleness rule as actions: only the current search and sequence gets a result.
            if (!client.isCurrentSearch(request, sequence)) {
                return;
            }

            client.removeSearch(request);
        }

        request.callback.onResult(request.requestKey, results);
    }

    private void completeWithResponse(Object result) {
        UserReportResponse response = (UserReportResponse) result;
        SessionRef ref = (SessionRef) this.target;
        ChatClient client = ref.client;
        ConversationRecord record = ref.record;
        long sequence = ref.sequence;
        client.getClass();
        // A response whose request id differs from the record's fails the record rather than
        // completing it.
        if (!Objects.equals(record.requestId, response.requestId)) {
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

            record.callback.onComplete();
        }
    }

    private void handleReportResponse(Object result) {
        AuthToken token = (AuthToken) result;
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

        record.callback.onToken(record.requestKey, token);
        // The callback gets the token first; the client applies it to the record's scope
        // afterwards.
        client.onRecordToken(record.scope, token);
    }

    private void applyHomeState(Object result) {
        ConversationBatch batch = (ConversationBatch) result;
        SessionTask task = (SessionTask) this.target;
        ChatClient client = (ChatClient) task.target;
        ConversationPageRequest request = (ConversationPageRequest) task.extra;
        long sequence = task.sequence;

        HomeSnapshot snapshot;
        ProtocolException exception;
        String userId;
        ArrayList waiters;
        synchronized (client.lock) {
            // Pages for a superseded request or an older sequence are discarded without touching
            // the waiters.
            if (!(client.isCurrentPageRequest(request) && request.sequence == sequence)) {
                return;
            }

            HomeSnapshot old = client.snapshotStore.getSnapshot();
            snapshot = null;
            // A page applies only to the snapshot whose stateId the request was built from; if the
            // home state changed, waiters get CANCELLED.
            if (old != null && request.stateId.equals(old.stateId)) {
                try {
                    snapshot = old.applyPage(batch);
                    snapshot = client.normalizeSnapshot(snapshot, request.options, false, true).snapshot;
                    client.snapshotStore.setSnapshot(snapshot);
                    // The pending request is cleared only on success; on any failure
                    // removePageRequest below still hands back the waiters.
                    client.pendingPageRequest = null;
                    userId = (String) ((Quote) client.session.target).first;
                    exception = null;
                } catch (ProtocolException e) {
                    exception = e;
                    userId = null;
                }
            } else {
                exception = new ProtocolException(ErrorCode.CANCELLED, "The conversation page was superseded by newer home state");
                userId = null;
            }
            waiters = client.removePageRequest(request);
        }

        // Disk write and change notification happen outside the lock, and only when a snapshot was
        // applied.
        if (snapshot != null && userId != null) {
            client.persistSnapshot(request.scope, userId, snapshot);
            client.notifySnapshotChanged();
        }

        // Waiters are always completed, with a null exception on success.
        ChatClient.completeAll(waiters, exception);
    }

    private void ignoreFailure(ApiException apiException) {
    }

    /**
     * No subprotocol is requested, so an empty or absent header is accepted and any other value
     * fails the handshake with code 19. Only the first value is checked.
     */
    public void checkWebSocketProtocol(TreeMap<String, List<String>> map) throws HandshakeException {
        List<String> strings = map.get("Sec-WebSocket-Protocol");
        if (strings == null) {
            return;
        }

        String s = strings.get(0);
        if (s != null && s.length() != 0) {
            Connection connection = (Connection) this.target;
            synchronized (connection.lock) {
            }
            throw new HandshakeException(
                    19,
                    "The protocol contained in the Sec-WebSocket-Protocol header is not supported: " + s
            );
        }
    }

    private void updateWebSocketUrl(Object result) {
        AuthConfig config = (AuthConfig) result;
        // A finishing or destroyed activity ignores the config.
        if (!((MainActivity) this.target).isFinishing() && !((MainActivity) this.target).isDestroyed()) {
            try {
                String url = ((MainActivity) target).webSocketUrlResolver.resolve(config);
                Quote instance = ImFacade.instance;
                String wsUrl;
                if (url != null) {
                    // A blank URL becomes null, the same as no URL.
                    if (!url.trim().isEmpty()) {
                        url = RealtimeProtocol.validateWebSocketUrl(url);
                    } else {
                        url = null;
                    }

                    wsUrl = url;
                } else {
                    wsUrl = null;
                }

                synchronized (ImFacade.class) {
                    instance = ImFacade.instance;
                }

                // Fails with NOT_INITIALIZED when the facade has no instance; that
                // ProtocolException, and one from URL validation, is swallowed below.
                if (instance == null) {
                    throw new ProtocolException(ErrorCode.NOT_INITIALIZED, "Acme Chat must be initialized before updating WebSocket URL");
                }

                ((ChatClient) instance.fourth).setWebSocketUrl(wsUrl);
            } catch (ProtocolException e) {
            }
        }
    }

    @Override
    public void a(m_2 menu, boolean allMenusAreClosing) {
        // Forwards the close to the presenter's own callback when it has one.
        if (menu instanceof j.E_2) {
            ((j.E_2) menu).z.k().c(false);
        }

        j.x_2 callback = ((l_2) this.target).e;
        if (callback != null) {
            callback.a(menu, allMenusAreClosing);
        }
    }

    /**
     * Splits only at the first colon, so a value such as "Host: a:80" keeps "a:80". Lines without
     * a colon are skipped, and repeated names collect their values in arrival order.
     */
    public static void addHeaderLine(String line, TreeMap<String, List<String>> headers) {
        String[] parts = line.split(":", 2);
        if (parts.length < 2) {
            return;
        }

        String name = parts[0].trim();
        String value = parts[1].trim();
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<>();
            headers.put(name, values);
        }

        values.add(value);
    }

    public float measureDistance(g2.c_2 from, g2.c_2 to) {
        int fromX = (int) from.a;
        int fromY = (int) from.b;
        int toX = (int) to.a;
        int toY = (int) to.b;
        // The backward score measures from the other end point. When both are NaN the result is
        // NaN.
        float forward = measureLineScoreBothWays(fromX, fromY, toX, toY);
        float backward = measureLineScoreBothWays((int) to.a, toY, (int) from.a, fromY);
        // Averages both directions and divides by 7. With forward 70 and backward 84 that is 154 /
        // 14 = 11; if one side is NaN, the other alone is divided by 7.
        return Float.isNaN(forward) ? backward / 7.0F : (Float.isNaN(backward) ? forward / 7.0F : (forward + backward) / 14.0F);
    }

    /**
     * Adds the score along from to "to" and along the mirrored line, extended past "from" and
     * clipped to the image. The start pixel is counted in both, hence the -1.
     */
    public float measureLineScoreBothWays(int fromX, int fromY, int toX, int toY) {
        float result = measureLineScore(fromX, fromY, toX, toY);
        // Mirror of toX about fromX: fromX 10 and toX 30 give -10.
        int otherToX = fromX - (toX - fromX);
        O1.b_2 image = (O1.b_2) this.target;
        int otherToY = 0;
        float scaleX;
        if (otherToX < 0) {
            // Off the left edge the line is shortened to x = 0: with fromX 10 and mirror -10,
            // scaleX is 10 / 20 = 0.5.
            scaleX = (float) fromX / (fromX - otherToX);
            otherToX = 0;
        } else {
            int width = image.a;
            if (otherToX >= width) {
                scaleX = (float) (width - 1 - fromX) / (otherToX - fromX);
                otherToX = width - 1;
            } else {
                scaleX = 1.0F;
            }
        }

        float startY = fromY;
        // The mirrored y is scaled by the same factor so the shortened line keeps its slope.
        int projectedY = (int) (startY - (toY - fromY) * scaleX);
        float scaleY;
        if (projectedY < 0) {
            // Off the top, otherToY stays 0 and scaleY shortens x to match.
            scaleY = startY / (fromY - projectedY);
        } else {
            int height = image.b;
            if (projectedY >= height) {
                scaleY = (float) (height - 1 - fromY) / (projectedY - fromY);
                otherToY = height - 1;
            } else {
                otherToY = projectedY;
                scaleY = 1.0F;
            }
        }

        return measureLineScore(fromX, fromY, (int) ((otherToX - fromX) * scaleY + fromX), otherToY) + result - 1.0F;
    }

    /**
     * Accepts only version 1 and a file written for the same server URL and user id. Every JSON,
     * protocol or decoding error becomes a WrappedException, which loadSnapshot treats as a
     * corrupt file.
     */
    public static HomeSnapshot readSnapshotFile(File file, UserIdentity identity) throws IOException, WrappedException {
        try {
            JSONObject json = new JSONObject(decodeUtf8(readFileBytes(file)));
            if (CompatHelper.readIntInRange(json, "version", 1, 1) != 1) {
                throw CompatHelper.protocolError("Cache version is unsupported");
            } else {
                // Read limits: server_url up to 8192 characters, user_id up to 64.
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
     * For example cache/x.json with ".bak" gives cache/x.json.bak in the same directory.
     */
    public static File siblingFile(File file, String suffix) {
        return new File(file.getParentFile(), file.getName() + suffix);
    }

    public static byte[] readFileBytes(File file) throws IOException, WrappedException {
        long length = file.length();
        // Empty files and files over 4 MiB (4,194,304 bytes) are rejected as WrappedException, the
        // corrupt-file signal.
        if (length > 0L && length <= 4194304L) {

            byte[] data;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) length)) {
                    int total = 0;
                    byte[] buffer = new byte[8192];

                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }

                        total += read;
                        // Counted again while reading, because the file can grow after length()
                        // was read.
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

    public static String decodeUtf8(byte[] data) throws CharacterCodingException {
        // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
        // being replaced silently.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString();
    }

    public static byte[] encodeSnapshot(UserIdentity identity, HomeSnapshot snapshot) throws IOException {
        try {
            byte[] bytes = new JSONObject()
                    .put("version", 1)
                    .put("server_url", identity.serverUrl)
                    .put("user_id", identity.userId)
                    .put("snapshot", snapshot.toJson())
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);

            // Same 4 MiB limit as readFileBytes, so a snapshot that is written can always be read
            // back.
            if (bytes.length > 4194304) {
                throw new IOException("Home snapshot cache exceeds the size limit");
            }
            return bytes;
        } catch (JSONException ex) {
            throw new IOException("Unable to encode the home snapshot", ex);
        }
    }

    /**
     * The delete result is ignored; used where a leftover file does no harm.
     */
    public static void deleteQuietly(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deleteOrThrow(File file, String name) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to delete " + name);
        }
    }

    @Override
    public void onSuccess(Object data) {
        // Success dispatch by kind. Each branch expects data of the type its request produces.
        switch (kind) {
            case 11: {
                String token = ((UserInfo) data).accessToken;
                ((ChatSessionHolder) target).onAccessToken(token);
                return;
            }
            case 12:
                updateWebSocketUrl(data);
                return;
            case 13: {
                Void v = (Void) data;
                ProfileFragment.signOut(((SendCodeClickListener) target).owner);
                return;
            }
            case 14: {
                UserInfo user = (UserInfo) data;
                ProfileFragment fragment = (ProfileFragment) target;
                // Updates the fragment only when fragment.v() is true.
                if (fragment.v()) {
                    fragment.profile = user;
                    fragment.updateViews();
                    fragment.setSaving(false);
                    if (fragment.Q() instanceof MainActivity) {
                        ((MainActivity) fragment.Q()).onProfileUpdated(user);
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
            // Default kind: group member requests. The result may carry an unread count and, for
            // PickerActions, a token.
            default: {
                SessionTask task = (SessionTask) this.target;
                ChatClient client = (ChatClient) task.target;
                GroupMemberRecord request = (GroupMemberRecord) task.extra;
                long sequence = task.sequence;
                client.getClass();
                ArrayList pending = new ArrayList<>();
                HomeSnapshot snapshot;
                String userId;
                AuthToken token;
                synchronized (client.lock) {
                    // A stale request or sequence is dropped before anything is changed or the
                    // callback is called.
                    if (!client.isCurrentMemberRequest(request, sequence)) {
                        return;
                    }

                    client.removeMemberRequest(request);
                    // Only some result types carry an unread count.
                    int unreadCount;
                    if (data instanceof PickerActions) {
                        unreadCount = ((PickerActions) data).unreadCount;
                    } else if (data instanceof RoleEntry) {
                        unreadCount = ((RoleEntry) data).unreadCount;
                    } else if (data instanceof ItemPage) {
                        unreadCount = ((ItemPage) data).unreadCount;
                    } else if (data instanceof CodedValue) {
                        unreadCount = ((CodedValue) data).unreadCount;
                    } else {
                        // -1 means this result carries no unread count, so the snapshot is left
                        // unchanged.
                        unreadCount = -1;
                    }
                    HomeSnapshot current = client.snapshotStore.getSnapshot();
                    // Without a cached snapshot the count is not applied or persisted, but the
                    // callback still runs.
                    if (unreadCount >= 0 && current != null) {
                        snapshot = current.withUnreadCount(new UnreadCount(current.ownerId, unreadCount));
                        client.snapshotStore.setSnapshot(snapshot);
                        userId = (String) ((Quote) client.session.target).first;
                        pending = client.applyUnreadCount(new UnreadCount(snapshot.ownerId, unreadCount), false);
                    } else {
                        snapshot = null;
                        userId = null;
                    }
                    if (data instanceof PickerActions) {
                        token = ((PickerActions) data).token;
                    } else {
                        token = null;
                    }
                }
                // Persisting, dispatching, applying the token and the callback all run outside the
                // lock, in that order.
                if (snapshot != null && userId != null) {
                    client.persistSnapshot(request.scope, userId, snapshot);
                }
                client.dispatchAll(pending);
                if (token != null) {
                    client.applyToken(token);
                }
                request.callback.onResult(request.requestKey, data, null);
                return;
            }
        }
    }

    @Override
    public boolean e(m_2 subMenu) {
        l_2 presenter = (l_2) this.target;
        m_2 menu = presenter.c;
        boolean handled = false;
        // The presenter's root menu is never forwarded; returns false for it.
        if (subMenu == menu) {
            return false;
        } else {
            ((j.E_2) subMenu).A_3.getClass();
            presenter.getClass();
            j.x_2 callback = presenter.e;
            return callback != null ? callback.e(subMenu) : handled;
        }
    }

    @Override
    public void f(m_2 menu) {
        Y0_2 listener = ((ActionMenuView) this.target).u;
        if (listener != null) {
            listener.f(menu);
        }
    }

    @Override
    public void onError(ApiException apiException) {
        // Kind 12 errors are ignored. Kind 13 signs out on error just as on success.
        switch (this.kind) {
            case 11:
                ((ChatSessionHolder) this.target).onError(apiException.getMessage());
                return;
            case 12:
                break;
            case 13:
                ProfileFragment.signOut(((SendCodeClickListener) target).owner);
                break;
            default:
                ProfileFragment fragment = (ProfileFragment) this.target;
                // The error is ignored when fragment.v() is false.
                if (!fragment.v()) {
                    return;
                }

                fragment.setSaving(false);
                CharSequence message;
                // Uses the exception message when present, otherwise the string resource; the
                // Toast is short (0 is LENGTH_SHORT).
                if (apiException.getMessage() != null && !apiException.getMessage().isEmpty()) {
                    message = apiException.getMessage();
                } else {
                    message = fragment.q(2131821322);
                }

                Toast.makeText(fragment.S(), message, 0).show();
                return;
        }
    }

    @Override
    public void onFailure(ProtocolException error) {
        // Failure dispatch mirrors onSuccess by kind; each fail method checks the sequence, so a
        // late failure after success has no effect.
        switch (this.kind) {
            case 20:
                ((ResultCallback2) this.target).onFailure(error);
                return;
            case 21: {
                SessionTask task = (SessionTask) this.target;
                ConversationPageRequest request = (ConversationPageRequest) task.extra;
                long sequence = task.sequence;
                ((ChatClient) task.target).failPageRequest(request, sequence, error);
                return;
            }
            case 22: {
                Holder holder = (Holder) this.target;
                RequestEntry entry = (RequestEntry) holder.request;
                ((ConversationStateLoader) holder.loader).fail(entry, error);
                return;
            }
            case 23: {
                SessionTask task = (SessionTask) this.target;
                Subscription subscription = (Subscription) task.extra;
                long sequence = task.sequence;
                ((ChatClient) task.target).failSubscription(subscription, sequence, error);
                return;
            }
            case 24: {
                SessionTask task = (SessionTask) this.target;
                ActionRequest request = (ActionRequest) task.extra;
                long sequence = task.sequence;
                ((ChatClient) task.target).failAction(request, sequence, error);
                return;
            }
            case 25: {
                SessionTask task = (SessionTask) this.target;
                SearchRequest request = (SearchRequest) task.extra;
                long sequence = task.sequence;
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
                GroupMemberRecord request = (GroupMemberRecord) task.extra;
                long sequence = task.sequence;
                ((ChatClient) task.target).failMemberRequest(request, sequence, error);
                return;
            }
        }
    }

    @Override
    public void c(int state) {
    }

    @Override
    public boolean i(m_2 menu, MenuItem item) {
        p_2 listener = ((ActionMenuView) this.target).z;
        if (listener != null) {
            // Returns true on the first listener entry whose q() returns true, false if none or no
            // listener.
            Iterator iterator = ((CopyOnWriteArrayList) ((Y0_2) listener).a.G.c).iterator();
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
            } while (!((J_2) iterator.next()).a.q());
            return true;
        }
        return false;
    }

    @Override
    public void h(m_2 menu, o_2 item) {
        Handler handler = ((g_2) this.target).f;
        // Cancels only the delayed work posted with this menu as token in k().
        handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void k(m_2 menu, o_2 item) {
        final g_2 popup = (g_2) this.target;
        Handler handler = popup.f;
        j.f none = null;
        // Clears all pending delayed work before scheduling new work.
        handler.removeCallbacksAndMessages(null);
        ArrayList infos = popup.h;
        int size = infos.size();

        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            }
            if (menu == ((j.f) infos.get(index)).b) {
                break;
            }
            index++;
        }

        // A menu not in the list schedules nothing.
        if (index == -1) {
            return;
        }

        // Show the item that follows the hovered menu after a short delay.
        ++index;
        j.f next = index < infos.size() ? (j.f) infos.get(index) : none;
        j.e_2 runnable = new j.e_2(this, next, item, menu);
        long uptime = SystemClock.uptimeMillis() + 200L;
        // Posted 200 ms ahead with the menu as token, so h() can cancel it for that menu.
        popup.f.postAtTime(runnable, menu, uptime);
    }

    @Override
    public List F(long timeUs) {
        // A single entry at time 0: the target list is returned for any non-negative time, an
        // empty list before it.
        return timeUs >= 0L ? (List) this.target : Collections.emptyList();
    }

    @Override
    public int j(long timeUs) {
        // 0 before time 0, -1 (none) from then on.
        return timeUs < 0L ? 0 : -1;
    }

    @Override
    public int I() {
        return 1;
    }

    @Override
    public long r(int index) {
        r0.a_2.g(index == 0);
        return 0L;
    }

    @Override
    public void l(int position) {
    }

    @Override
    public void m(int position, float offset) {
    }

    public HomeSnapshot getSnapshot() {
        return (HomeSnapshot) ((AtomicReference) this.target).get();
    }

    public float measureLineScore(int fromX, int fromY, int toX, int toY) {
        // Steep lines swap x and y, so the loop always steps along the longer axis.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        int startX;
        int startY;
        int endX;
        int endY;
        if (steep) {
            startX = fromY;
            startY = fromX;
            endX = toY;
            endY = toX;
        } else {
            startX = fromX;
            startY = fromY;
            endX = toX;
            endY = toY;
        }

        int dx = Math.abs(endX - startX);
        int dy = Math.abs(endY - startY);
        // Starts at -dx/2 so y moves at the midpoint between pixels.
        int error = -dx / 2;
        int xstep = startX < endX ? 1 : -1;
        int ystep = startY < endY ? 1 : -1;
        int limit = endX + xstep;
        int y = startY;
        // 0: before the first run, 1: inside the run, 2: after the run
        int state = 0;
        O1.b_2 image = (O1.b_2) this.target;

        for (int x = startX; x != limit; x += xstep) {
            int realX = steep ? y : x;
            int realY = steep ? x : y;

            // The state advances each time image.b at the pixel matches the flag (state == 1). The
            // third such change ends the scan.
            if ((state == 1) == image.b(realX, realY)) {
                if (state == 2) {
                    return f.v(x, y, startX, startY);
                }

                state++;
            }

            error += dy;
            if (error > 0) {
                // The scan stops once y reaches endY instead of going past the end point.
                if (y == endY) {
                    break;
                }

                y += ystep;
                error -= dx;
            }
        }

        // If the last run reaches the end of the line, the end point is used. Fewer changes give
        // NaN.
        if (state == 2) {
            return f.v(limit, endY, startX, startY);
        } else {
            return Float.NaN;
        }
    }

    public g2.a_2 locateMarker(float moduleSize, int centerX, int centerY, float allowance) throws h_2 {
        // The search window is allowance * moduleSize on each side of the centre, clipped to the
        // image.
        int range = (int) (allowance * moduleSize);
        int left = Math.max(0, centerX - range);
        O1.b_2 image = (O1.b_2) this.target;
        int width = Math.min(image.a - 1, centerX + range) - left;
        float minSize = 3.0F * moduleSize;
        // A window smaller than 3 module sizes in either direction throws at once.
        if (width < minSize) {
            throw h_2.a();
        }

        int top = Math.max(0, centerY - range);
        int height = Math.min(image.b - 1, centerY + range) - top;
        if (height < minSize) {
            throw h_2.a();
        }

        g2.b_2 finder = new g2.b_2((O1.b_2) this.target, left, top, width, height, moduleSize);
        int startX = finder.c;
        int endX = finder.e + startX;
        int rows = finder.f;
        int middleY = rows / 2 + finder.d;
        int[] stateCount = new int[3];
        g2.a_2 result;
        // Scan rows outwards from the middle, alternating below and above.
        for (int row = 0; row < rows; row++) {
            // Row order from the middle: 0, -1, +1, -2, +2 and so on.
            int y = ((row & 1) == 0 ? (row + 1) / 2 : -((row + 1) / 2)) + middleY;
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            int x = startX;
            O1.b_2 bits;
            while (true) {
                bits = finder.a;
                // Skips pixels until image.b first returns true in this row.
                if (x >= endX || bits.b(x, y)) {
                    break;
                }
                x++;
            }

            int currentState = 0;
            for (; x < endX; x++) {
                if (bits.b(x, y)) {
                    if (currentState == 1) {
                        stateCount[1]++;
                    } else if (currentState == 2) {
                        if (finder.a(stateCount)) {
                            result = finder.b(y, x, stateCount);
                            if (result != null) {
                                return result;
                            }
                        }
                        // Shifts the counts one run along, so the last run becomes the first and a
                        // match can overlap the previous one.
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        currentState = 1;
                    } else {
                        currentState++;
                        stateCount[currentState]++;
                    }
                } else {
                    if (currentState == 1) {
                        currentState++;
                    }
                    stateCount[currentState]++;
                }
            }

            // Checks once more at the row end, since the last run has no closing pixel.
            if (finder.a(stateCount)) {
                result = finder.b(y, endX, stateCount);
                if (result != null) {
                    return result;
                }
            }
        }

        ArrayList candidates = finder.b;
        // With no match in any row, the first entry of finder.b is returned; none at all throws.
        if (candidates.isEmpty()) {
            throw h_2.a();
        }

        result = (g2.a_2) candidates.get(0);
        return result;
    }

    public void saveSnapshot(UserIdentity identity, HomeSnapshot snapshot) throws IOException {
        // Synchronized on the store so a save never overlaps another save or load in the same
        // directory.
        synchronized (this) {
            Objects.requireNonNull(snapshot, "snapshot");
            File directory = (File) this.target;
            if (!(directory.isDirectory() || !directory.exists() && directory.mkdirs())) {
                throw new IOException("Unable to create the home snapshot cache directory");
            } else {
                File file = new File((File) this.target, identity.fileKey + ".json");
                File backup = siblingFile(file, ".bak");
                File staging = siblingFile(file, ".new");
                // A backup left by an interrupted save is either stale (file exists) or the only
                // good copy, which is moved back first.
                if (backup.exists()) {
                    if (file.exists()) {
                        deleteOrThrow(backup, "stale backup file");
                    } else if (!backup.renameTo(file)) {
                        throw new IOException("Unable to recover the previous home snapshot");
                    }
                }

                deleteOrThrow(staging, "stale staging file");
                // Encoding fails before anything on disk changes if the snapshot is over 4 MiB.
                byte[] data = encodeSnapshot(identity, snapshot);
                try (FileOutputStream stream = new FileOutputStream(staging)) {
                    stream.write(data);
                    stream.flush();
                    // The data is synced to disk before the rename, so the file name never points
                    // at a partly written snapshot.
                    stream.getFD().sync();
                }

                // Keep the previous file as a backup until the new one is in place.
                if (file.exists() && !file.renameTo(backup)) {
                    // The old file stays untouched if it cannot be moved aside.
                    deleteQuietly(staging);
                    throw new IOException("Unable to preserve the previous home snapshot");
                }

                if (!staging.renameTo(file)) {
                    // If publishing fails, the old snapshot is put back from the backup when the
                    // file name is empty.
                    if (!file.exists() && backup.exists()) {
                        backup.renameTo(file);
                    }
                    deleteQuietly(staging);
                    throw new IOException("Unable to publish the new home snapshot");
                }

                // The backup is removed only after the new file is in place.
                deleteQuietly(backup);
            }
        }
    }

    public HomeSnapshot loadSnapshot(UserIdentity userIdentity) {
        synchronized (this) {
            File file = new File((File) this.target, userIdentity.fileKey + ".json");
            File backup = siblingFile(file, ".bak");
            File staging = siblingFile(file, ".new");
            boolean deleteBackup = true;
            boolean deleteFile;
            // A corrupt or mismatched file (WrappedException) is deleted later. A plain
            // IOException keeps it, since the file may be readable next time.
            if (file.isFile()) {
                deleteFile = true;
                try {
                    HomeSnapshot snapshot = readSnapshotFile(file, userIdentity);
                    deleteQuietly(backup);
                    deleteQuietly(staging);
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
                    if (deleteFile) {
                        deleteQuietly(file);
                    }

                    // A valid backup is moved back to the main name unless a file that could not
                    // be read is still there.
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

            // Returns null when neither copy could be read. Only files known to be bad, and the
            // staging file, are removed.
            if (deleteFile) {
                deleteQuietly(file);
            }

            if (deleteBackup) {
                deleteQuietly(backup);
            }

            deleteQuietly(staging);
            return null;
        }
    }

    /**
     * The stored snapshot is never null. getSnapshot returns null only before the first set.
     */
    public void setSnapshot(HomeSnapshot snapshot) {
        AtomicReference reference = (AtomicReference) this.target;
        Objects.requireNonNull(snapshot, "snapshot");
        reference.set(snapshot);
    }

    public HomeSnapshotStore(Application application) {
        kind = 18;
        Objects.requireNonNull(application, "application");
        // Stored under the no-backup files directory, so Android auto backup does not copy the
        // cache.
        this.target = new File(application.getNoBackupFilesDir(), "acmechat/home");
    }

    public HomeSnapshotStore(TextView view) {
        this.kind = 7;
        this.target = new i0.g_2(view);
    }

    public HomeSnapshotStore(EditText contentEditText) {
        kind = 6;
        this.target = new Holder(contentEditText);
    }

    public HomeSnapshotStore(int kind) {
        this.kind = kind;
        // Kind 19 holds the current snapshot in an AtomicReference; every other kind uses b_2.e.
        switch (kind) {
            case 19:
                this.target = new AtomicReference<>();
                return;
            default:
                this.target = b_2.e;
        }
    }

    public HomeSnapshotStore(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

}
