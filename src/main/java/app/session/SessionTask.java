/*
 * Routes asynchronous results from authentication, conversation paging and search requests back to
 * the object that started them, with the integer type choosing the role. Each request stores a
 * serial taken when it was sent. On completion the callback compares that serial with the target's
 * current counter, and for searches also the query string, and drops the result if either has
 * moved on, so only the latest request updates state. Auth roles check the host client's login
 * generation instead and report CANCELLED when it changed. The run method fetches the current user
 * and caches the session only while its generation is still current.
 */
package app.session;


import app.auth.ImAuthProvider;


import app.dispatch.TaskDispatcher;

import app.auth.ApiCall;
import app.auth.ApiException;
import app.auth.HostApiClient;
import app.auth.LoginSessionManager;
import app.auth.PushManager;
import app.auth.PushConfig;
import app.auth.ResultCallback;
import app.auth.Session;
import app.auth.SessionRecord;
import app.auth.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import app.chat2.ConversationSession;
import app.chat2.ConversationSnapshot2;
import app.chat2.ErrorCode;
import app.chat2.Message2;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;
import app.chat2.SearchResults;
import app.chat2.SessionCallback;
import app.chat2.ConversationSnapshot3;
import app.chat2.TaskCallback;

import app.ui.ForwardFragment;
import app.ui.FriendPickerFragment;
import app.ui.GroupMemberFragment;
import app.ui.RecentItemStore;
import app.ui.ProfileSnapshot;
import app.ui.SearchUtils;
import app.ui.ShareFragment;
import app.ui.ViewUtils;

import app.compat.CompatHelper;

import org.json.JSONObject;

/**
 * One class serves several callback roles, chosen by type. The target and argument types depend on
 * that role, and a mismatch fails with ClassCastException at the cast. onError and run ignore
 * type: onError expects an ImAuthProvider target with a TaskCallback argument, and run expects a
 * HostApiClient target with a user id argument.
 */
public final class SessionTask implements ApiCall, ResultCallback, SessionCallback, ResultCallback3 {
    // Selects which role this instance plays in the callback methods.
    public final int type;
    /**
     * Snapshot of the target's request counter or login generation, taken when the request was
     * made; results apply only while it still equals the target's current value. The type 4
     * constructor, used for a finished login, stores the token's expiry time here instead.
     */
    public long serial;
    /**
     * Role-dependent payload: the query string for search roles, the TaskCallback for auth roles,
     * the expected user id for run, the token for type 4, and the starting sequence for onOpened.
     */
    public Object argument;
    /**
     * Object the result is delivered to; its class must match the role or the cast in the handling
     * method throws.
     */
    public final Object target;

    /**
     * Differs from the constructor taking (target, argument, serial, type) only in parameter
     * order; both set the same four fields.
     */
    public SessionTask(Object target, long serial, Object argument, int type) {
        this.type = type;
        this.target = target;
        this.serial = serial;
        this.argument = argument;
    }

    /**
     * Valid only when target is a User, as in the type 4 constructor; otherwise the cast
     * throws.
     */
    public User getAccount() {
        return (User) target;
    }

    @Override
    public void onFailure(ProtocolException error) {
        // Each branch clears the target's busy flag and records the error only if this request is
        // still the target's latest, so a late failure from a superseded request cannot overwrite
        // newer state.
        switch (type) {
            case 3:
                {
                    Object lock;
                    // The generation comparison and the reset happen under the session lock, so if
                    // the generation has moved on, the newer request's sendInFlight and sendLoad
                    // stay untouched.
                    lock = ((ConversationSession) this.target).lock;
                    synchronized (lock) {
                        long serial = this.serial;
                        ConversationSession session = (ConversationSession) this.target;
                        if (serial == session.generation) {
                            session.sendInFlight = false;
                            session.sendLoad = null;
                        }
                    }
                    return;
                }
            case 16:
                {
                    ForwardFragment fragment = (ForwardFragment) this.target;
                    long requestId = fragment.requestId;
                    if (this.serial == requestId) {
                        fragment.loading = false;
                        fragment.error = error;
                        fragment.messages = Collections.emptyList();
                        fragment.refreshViews();
                    }
                    return;
                }
            case 17:
                {
                    FriendPickerFragment fragment = (FriendPickerFragment) this.target;
                    long requestId = fragment.searchSequence;
                    // A failure counts only if both serial and query still match; if
                    // searchSequence is now 8, a failure carrying serial 7 is ignored even for the
                    // same query.
                    if (this.serial == requestId) {
                        String currentQuery = fragment.query;
                        String query = (String) this.argument;
                        if (query.equals(currentQuery)) {
                            // On failure the list falls back to local directory matches for the
                            // query rather than being emptied.
                            fragment.searchResults = ViewUtils.filterMembers(fragment.directoryState, query);
                            fragment.searching = false;
                            fragment.lastError = error;
                            fragment.refreshUi();
                        }
                    }
                    return;
                }
            case 18:
                {
                    GroupMemberFragment fragment = (GroupMemberFragment) this.target;
                    long requestId = fragment.searchSerial;
                    if (this.serial == requestId) {
                        String currentQuery = fragment.searchQuery;
                        // Existing searchResults are left as they were; only the busy flag and the
                        // error change.
                        if (((String) this.argument).equals(currentQuery)) {
                            fragment.searching = false;
                            fragment.lastError = error;
                            fragment.refreshUi();
                        }
                    }
                    return;
                }
            default:
                {
                    // The default branch covers every type not listed and expects a ShareFragment
                    // target.
                    ShareFragment fragment = (ShareFragment) this.target;
                    long requestId = fragment.requestId;
                    if (this.serial == requestId) {
                        fragment.sending = false;
                        fragment.results = Collections.emptyList();
                        fragment.error = error;
                        fragment.updateUi();
                    }
                    return;
                }
        }
    }

    @Override
    public void onResult(Object result) {
        // Handles successful completions; as in onFailure, each branch applies the result only if
        // the serial still matches and, for searches, the query is unchanged.
        switch (type) {
            case 2:
                {
                    SessionRecord record = (SessionRecord) result;
                    ImAuthProvider holder = (ImAuthProvider) this.target;
                    // The login generation is checked when the record arrives, not when it was
                    // requested, so a logout or relogin in between turns this success into a
                    // CANCELLED failure.
                    boolean current = ((HostApiClient) holder.client).isCurrentGeneration(this.serial);
                    TaskCallback callback = (TaskCallback) this.argument;
                    if (!current) {
                        ErrorCode code = ErrorCode.CANCELLED;
                        callback.onFailure(new ProtocolException(code, "The host login session changed"));
                    } else {
                        PushConfig config = record.config;
                        PushManager manager = holder.sessionManager;
                        // Push configuration is handed to the main thread through the session
                        // manager before the callback is told of success.
                        manager.runOnMainThread(new TaskDispatcher(manager, 16, config));
                        User user = record.user;
                        String username = user.username;
                        String nickname = user.nickname;
                        String id = user.userId;
                        String avatar = user.avatar;
                        String signature = user.signature;
                        // Builds a separate User from the record's fields; the constructor takes
                        // the id first, then username, nickname, avatar and signature.
                        User account = new User(id, username, nickname, avatar, signature);
                        String token = record.token;
                        long expiresAt = record.expiresAt;
                        // Wraps the copied user in a type 4 task whose argument is the token and
                        // whose serial is the expiry time.
                        callback.onSuccess(new SessionTask(account, token, expiresAt));
                    }
                    return;
                }
            case 16:
                {
                    ConversationSnapshot2 snapshot = (ConversationSnapshot2) result;
                    ForwardFragment fragment = (ForwardFragment) this.target;
                    long requestId = fragment.requestId;
                    if (this.serial == requestId) {
                        // The stored query is trimmed before the comparison, so a result sent for
                        // "cat" still applies while the field reads "cat ".
                        String currentQuery = fragment.query.trim();
                        if (((String) this.argument).equals(currentQuery)) {
                            fragment.loading = false;
                            fragment.error = null;
                            List list = fragment.messages = snapshot.items;
                            RecentItemStore filter = fragment.recipientAdapter;
                            if (filter != null) {
                                // When a recipient adapter is set, it reconciles the new items
                                // against an empty second list to produce the suggestions.
                                fragment.suggestions = filter.reconcile(list, Collections.emptyList());
                            }
                            fragment.updateRecipients(snapshot.items);
                            fragment.refreshViews();
                        }
                    }
                    return;
                }
            case 17:
                {
                    SearchResults results = (SearchResults) result;
                    FriendPickerFragment fragment = (FriendPickerFragment) this.target;
                    long requestId = fragment.searchSequence;
                    if (this.serial == requestId) {
                        String currentQuery = fragment.query;
                        String query = (String) this.argument;
                        if (query.equals(currentQuery)) {
                            // mergeInto fills a LinkedHashMap from the friends list, and its
                            // values keep insertion order.
                            LinkedHashMap map = new LinkedHashMap<>();
                            SearchUtils.mergeInto(map, results.friends);
                            Collection collection = map.values();
                            ArrayList list = new ArrayList<>(collection);
                            ArrayList localMatches = ViewUtils.filterMembers(fragment.directoryState, query);
                            // Search results first, then local matches not already present.
                            LinkedHashMap merged = new LinkedHashMap<>();
                            for (ProfileSnapshot item : (ArrayList<ProfileSnapshot>) list) {
                                merged.put(item.userId, item);
                            }
                            // Local matches are appended only when their userId is not already
                            // present, so remote entries win on duplicates: remote A,B plus local
                            // B,C give A,B,C, keeping the remote B.
                            for (ProfileSnapshot item : (ArrayList<ProfileSnapshot>) localMatches) {
                                if (!merged.containsKey(item.userId)) {
                                    merged.put(item.userId, item);
                                }
                            }
                            Collection mergedValues = merged.values();
                            ArrayList combined = fragment.searchResults = new ArrayList<>(mergedValues);
                            // The combined list becomes both the displayed results and the
                            // selection store's items.
                            fragment.selectionStore.submitItems(combined);
                            fragment.searching = false;
                            fragment.lastError = null;
                            fragment.refreshUi();
                        }
                    }
                    return;
                }
            case 18:
                {
                    SearchResults results = (SearchResults) result;
                    GroupMemberFragment fragment = (GroupMemberFragment) this.target;
                    long requestId = fragment.searchSerial;
                    if (this.serial == requestId) {
                        String currentQuery = fragment.searchQuery;
                        if (((String) this.argument).equals(currentQuery)) {
                            LinkedHashMap map = new LinkedHashMap<>();
                            SearchUtils.mergeInto(map, results.friends);
                            Collection collection = map.values();
                            ArrayList list = fragment.searchResults = new ArrayList<>(collection);
                            fragment.selection.submitItems(list);
                            // Called only after the new results are stored and submitted to the
                            // selection.
                            fragment.removeSelectedMembers();
                            fragment.searching = false;
                            fragment.lastError = null;
                            fragment.refreshUi();
                        }
                    }
                    return;
                }
            default:
                {
                    ConversationSnapshot2 snapshot = (ConversationSnapshot2) result;
                    ShareFragment fragment = (ShareFragment) this.target;
                    long requestId = fragment.requestId;
                    if (this.serial == requestId) {
                        // As in the forward case, the query is trimmed, and when a listener is
                        // set, reconciling against an empty list refreshes the suggestions.
                        String currentQuery = fragment.query.trim();
                        if (((String) this.argument).equals(currentQuery)) {
                            fragment.sending = false;
                            List list = fragment.results = snapshot.items;
                            RecentItemStore filter = fragment.listener;
                            if (filter != null) {
                                fragment.suggestions = filter.reconcile(list, Collections.emptyList());
                            }
                            fragment.updateUi();
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public void onError(ApiException error) {
        // Serves only the auth role: it ignores type and always casts the target to ImAuthProvider
        // and the argument to TaskCallback.
        ImAuthProvider holder = (ImAuthProvider) this.target;
        HostApiClient client = (HostApiClient) holder.client;
        long serial = this.serial;
        boolean current = client.isCurrentGeneration(serial);
        TaskCallback callback = (TaskCallback) this.argument;
        if (!current) {
            ErrorCode code = ErrorCode.CANCELLED;
            callback.onFailure(new ProtocolException(code, "The host login session changed"));
        } else {
            // An expired session is reported to the host services with this serial before the
            // failure is passed on, and it maps to AUTH_INVALID.
            if (error.isSessionExpired()) {
                holder.services.onSessionExpired(serial);
            }
            ErrorCode code;
            if (error.isSessionExpired()) {
                code = ErrorCode.AUTH_INVALID;
            } else if (!error.isSessionExpired()) {
                int status = error.status;
                // && binds tighter than ||, so status 0 counts as a network error only when the
                // cause is an IOException, while 408, 429 and any status of 500 or above always
                // do. So 503 gives NETWORK_ERROR, 404 gives AUTH_FAILED, and status 0 with a
                // non-IO cause gives AUTH_FAILED.
                if (status == 0 && error.getCause() instanceof IOException || status == 408 || status == 429 || status >= 500) {
                    code = ErrorCode.NETWORK_ERROR;
                } else {
                    code = ErrorCode.AUTH_FAILED;
                }
            } else {
                code = ErrorCode.AUTH_FAILED;
            }
            String message = error.getMessage();
            // The message comes straight from the ApiException, which is passed along with it.
            callback.onFailure(new ProtocolException(code, message, error, 0));
        }
    }

    @Override
    public void onOpened(ConversationSnapshot3 response) {
        String nextSeq;
        // State checks and resets are done under the session lock; republishState and loadFrom run
        // only after it is released.
        synchronized (((ConversationSession) this.target).lock) {
            ConversationSession session = (ConversationSession) this.target;
            // A deactivated session, or one whose generation has moved past this request, ignores
            // the page entirely and does not republish.
            if (!session.state.active || this.serial != session.generation) {
                return;
            }
            session.sendInFlight = false;
            nextSeq = null;
            session.sendLoad = null;
            // If pickUnreadMessage selects a message from the page, its id and sequence are stored
            // as pending and no further page is requested.
            Message2 unread = session.pickUnreadMessage(response.messages);
            if (unread != null) {
                ConversationSession current = (ConversationSession) this.target;
                current.pendingMessageId = unread.messageId;
                current.pendingMessageKey = unread.conversationSeq;
            } else {
                List messages = response.messages;
                String lastSeq;
                if (messages.isEmpty()) {
                    // An empty page leaves lastSeq at the starting sequence, so the advance test
                    // below fails and loading stops.
                    lastSeq = (String) this.argument;
                } else {
                    lastSeq = ((Message2) messages.get(messages.size() - 1)).conversationSeq;
                }
                // Keep loading while the page advanced and has not reached the latest message.
                if (response.hasMore() && CompatHelper.compareByLengthThenValue(lastSeq, (String) this.argument) > 0 && CompatHelper.compareByLengthThenValue(lastSeq, ((ConversationSession) this.target).serverBoundId) < 0) {
                    // The next page starts from the last sequence this page returned.
                    nextSeq = lastSeq;
                } else {
                    ((ConversationSession) this.target).unreadTotal = 0;
                }
            }
        }
        ((ConversationSession) this.target).republishState();
        // A non-null nextSeq means another page is needed; otherwise loading has stopped, and
        // unreadTotal was reset to zero unless an unread message was picked.
        if (nextSeq != null) {
            ((ConversationSession) this.target).loadFrom(nextSeq);
        }
    }

    /**
     * Closing a conversation triggers nothing here.
     */
    @Override
    public void onClosed(ConversationSnapshot3 response) {}

    @Override
    public Object run() throws ApiException {
        // Fetches the current user from the host; the response's app_name defaults to "IM" when
        // absent.
        JSONObject object = ((HostApiClient) target).request("GET", "/app/auth/me", null);
        User user;
        Session session = new Session(user = HostApiClient.parseUser(object.optJSONObject("user")), object.optString("app_name", "IM"));
        String userId = (String) this.argument;
        // A null expected id, or a server user whose id differs, fails with code 3002 and status
        // 401 before anything is cached.
        if (userId == null || !userId.equals(user.userId)) {
            throw new ApiException(3002, 401, "登录状态与本机账号不一致，请重新登录");
        }
        // The generation check and cacheSession run under the client's monitor, so a session from an
        // older login cannot be installed after a newer one.
        synchronized ((HostApiClient) target) {
            // A stale generation throws with zero for both numeric arguments, and the session is
            // not cached.
            if (!((HostApiClient) target).isCurrentGeneration(serial)) {
                throw new ApiException(0, 0, "登录状态已更新");
            }
            ((HostApiClient) target).cacheSession(session);
        }
        return session;
    }

    /**
     * Sets the same fields as the first constructor, with argument placed before serial.
     */
    public SessionTask(Object target, Object argument, long serial, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
        this.serial = serial;
    }

    /**
     * Sets type 0 with a String target, leaving serial at 0 and argument null.
     */
    public SessionTask(String target) {
        type = 0;
        this.target = target;
    }

    /**
     * Requires a non-null token; getAccount returns the target passed here.
     */
    public SessionTask(User target, String argument, long serial) {
        type = 4;
        this.target = target;
        Objects.requireNonNull(argument, "token");
        this.argument = argument;
        this.serial = serial;
    }

    /**
     * Sets type 5 with a LinkedHashMap as the argument; in onFailure and onResult, type 5 falls to
     * the default branch.
     */
    public SessionTask(long serial, LinkedHashMap argument, Object target) {
        type = 5;
        this.serial = serial;
        this.argument = argument;
        this.target = target;
    }
}
