/*
 * Keeps a short queue of incoming calls in the "call_push" preferences as a JSON array under
 * "pending_calls", and hands the newest one for the current account alias to the chat session.
 * dispatchPending loads the stored entries, prunes them by time window, sorts them, caps them at
 * eight and writes them back before choosing a call. The fields active, accountAlias, attempts and
 * dispatching are shared with CallAliasTask and ResetRunnable, which change them and then call
 * dispatchPending. While dispatching is set, further dispatchPending calls return without touching
 * storage.
 */
package app.auth;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import app.chat2.CallSession;
import app.chat2.ImFacade;
import app.chat2.MainThreadExecutor;
import app.chat2.MainThreadTask;
import app.dispatch.DispatchTask;
import app.common.SdkRuntime;
import app.util.FileComparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallPushManager {
    /**
     * A call id must be exactly 32 lowercase hex characters; PendingCall.fromJson drops entries
     * that fail this.
     */
    public static final Pattern CALL_ID_PATTERN = Pattern.compile("^[a-f0-9]{32}$");
    /**
     * CallAliasTask sets this from whether the alias is non-empty; dispatchPending does nothing
     * while it is false.
     */
    public boolean active;
    public String accountAlias = "";
    public int attempts;
    /**
     * Bound to the main looper: runOnMain posts through it, and retryTask is removed from it on
     * every alias change.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set just before a call is handed off, so a nested or repeated dispatchPending cannot start a
     * second hand-off.
     */
    public boolean dispatching;
    public final SharedPreferences prefs;
    public final ResetRunnable retryTask = new ResetRunnable(this, 0);

    public CallPushManager(Application application) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = application.getSharedPreferences("call_push", 0);
    }

    public static String trimOrEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    // Drops calls without an alias or outside the time window, sorts them and keeps at most 8.
    public static List selectRecentCalls(ArrayList calls, long now) {
        // Walks backwards so that remove(size) never shifts an entry that has not been checked
        // yet.
        for (int size = calls.size() - 1; size >= 0; size--) {
            PendingCall call = (PendingCall) calls.get(size);
            // Keeps calls received at most 300000 ms before now or 60000 ms after it; with now =
            // 1,000,000, receivedAt 650,000 is dropped (350,000 old), 1,050,000 is kept and
            // 1,070,000 is dropped.
            if (call.accountAlias.isEmpty() || now - call.receivedAt > 300000 || call.receivedAt - now > 60000) {
                calls.remove(size);
            }
        }
        Collections.sort(calls, new FileComparator(14));
        // The input list is changed in place and returned as is when it holds eight or fewer;
        // otherwise the first eight are copied so the result is not a view of it.
        return calls.size() > 8 ? new ArrayList(calls.subList(0, 8)) : calls;
    }

    public final void dispatchPending() {
        if (this.active && !this.dispatching && !this.accountAlias.isEmpty()) {
            List recentCalls = selectRecentCalls(loadPendingCalls(), System.currentTimeMillis());
            // The pruned list is written back even when no call matches the alias, so expired
            // entries leave storage; an empty list removes the key.
            savePendingCalls(recentCalls);
            // Newest call for the current alias: server time, then version, then receive time.
            PendingCall latest = null;
            for (PendingCall candidate : (List<PendingCall>) recentCalls) {
                if (this.accountAlias.equals(candidate.accountAlias)) {
                    if (latest != null) {
                        int compare = Long.compare(candidate.serverTime, latest.serverTime);
                        if (compare == 0) {
                            compare = Long.compare(candidate.version, latest.version);
                            if (compare == 0) {
                                compare = Long.compare(candidate.receivedAt, latest.receivedAt);
                            }
                        }
                        // A candidate replaces the current pick only if it is strictly newer; for
                        // equal server times, version 3 beats version 2, and a full tie keeps the
                        // call seen first.
                        if (compare <= 0) {
                            continue;
                        }
                    }
                    latest = candidate;
                }
            }
            if (latest == null) {
                return;
            }
            this.dispatching = true;
            String callId = latest.callId;
            CallbackWrapper callback = new CallbackWrapper(this, 1, latest);
            Objects.requireNonNull(callId, "callId");
            SdkRuntime client;
            // The client instance is read under the ImFacade class lock.
            synchronized (ImFacade.class) {
                client = ImFacade.instance;
            }
            // With no client instance, the callback goes to the main-thread executor instead of a
            // session.
            if (client == null) {
                MainThreadExecutor.mainThread.runOnMainThread(new MainThreadTask(0, callback));
            } else {
                CallSession session = (CallSession) client.fifth;
                // The chosen call id and callback run on the session's handler through a
                // DispatchTask.
                session.runOnHandler(new DispatchTask(session, callback, callId, 10));
            }
        }
    }

    public final ArrayList loadPendingCalls() {
        ArrayList list = new ArrayList();
        SharedPreferences sharedPreferences = this.prefs;
        String string = sharedPreferences.getString("pending_calls", "");
        // A missing or empty entry yields an empty list without parsing.
        if (string != null && !string.isEmpty()) {
            try {
                JSONArray array = new JSONArray(string);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        // An invalid entry is skipped on its own; the other entries are still
                        // loaded.
                        PendingCall call = PendingCall.fromJson(object);
                        if (call != null) {
                            list.add(call);
                        }
                    }
                }
            } catch (JSONException e) {
                // Only the JSONArray constructor throws here, so unreadable storage is erased and
                // an empty list is returned.
                sharedPreferences.edit().remove("pending_calls").apply();
            }
        }
        return list;
    }

    public final void runOnMain(Runnable runnable) {
        // Runs inline on the main thread and posts otherwise, so the runnable always executes on
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            this.mainHandler.post(runnable);
        }
    }

    public final void savePendingCalls(List list) {
        // An empty list deletes the key instead of storing "[]", which loadPendingCalls treats the
        // same way.
        boolean isEmpty = list.isEmpty();
        SharedPreferences sharedPreferences = this.prefs;
        if (isEmpty) {
            sharedPreferences.edit().remove("pending_calls").apply();
            return;
        }
        JSONArray array = new JSONArray();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            PendingCall call = (PendingCall) it.next();
            JSONObject object;
            try {
                // These keys are the ones PendingCall.fromJson reads back.
                object = new JSONObject().put("call_id", call.callId).put("version", call.version).put("server_time", call.serverTime)
                        .put("received_at", call.receivedAt).put("account_alias", call.accountAlias);
            } catch (JSONException e) {
                // put fails only for non-finite doubles, none of which are written here, so the
                // checked exception is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            array.put(object);
        }
        sharedPreferences.edit().putString("pending_calls", array.toString()).apply();
    }
}
