package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import stub.server.Http.Req;
import stub.server.Http.Res;
import stub.server.Store.Call;
import stub.server.Store.Notice;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: a line console through which other users act
 * (register, log in, befriend, send, call...) while a person or a test drives the app. Each command
 * goes through the same routes as the app's requests (host session, IM token, JSON bodies), and the
 * realtime frames these users receive are printed.
 */
public final class Console {
    private final ChatServer.Handle server;
    /** Console users by username: their PHPSID and IM token. */
    private final Map<String, String[]> sessions = new HashMap<>();

    Console(ChatServer.Handle server) {
        this.server = server;
    }

    private static final String HELP = String.join("\n",
            "register NAME PASSWORD            create an account (and sign in)",
            "login NAME PASSWORD               sign in an existing account",
            "logout NAME",
            "users                             list accounts",
            "friend NAME USERNAME [MESSAGE]    send a friend request",
            "accept NAME [NOTICE_ID]           accept a request or invitation (latest pending if no id)",
            "reject NAME [NOTICE_ID]",
            "send NAME USERNAME|GROUP_ID TEXT  send a text message",
            "media NAME USERNAME|GROUP_ID image|voice|video|file PATH  upload a file and send it as a message",
            "read NAME USERNAME|GROUP_ID       mark the conversation read",
            "typing NAME USERNAME [on|off]     show (or stop) typing in the direct chat",
            "recall NAME MID",
            "group NAME USER1,USER2 [GROUP NAME] create a group with friends",
            "call NAME USERNAME [audio|video]  start a call",
            "callact NAME ACTION [CALL_ID]     accept|decline|cancel|hangup|confirm|credentials on the latest call",
            "api NAME METHOD PATH [JSON]       any /app/sdk request as NAME",
            "config KEY VALUE                  app_name, register_enabled, register_captcha, login_captcha, refuse_token",
            "cap NAME on|off                   switch a capability (sends configuration.updated)",
            "captcha PHPSID login|register     show a session's captcha code",
            "errors                            last client error reports",
            "expire NAME                       expire every IM token of NAME (its next request gets 1103)",
            "drop NAME                         close NAME's sockets (the client reconnects)",
            "deactivate NAME PASSWORD          deactivate the account (its sessions end, sockets close)",
            "quit");

    /** Runs one command line and returns what it prints. */
    public String run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length == 0 || w[0].isEmpty()) return "";
        try {
            switch (w[0]) {
                case "help": return HELP;
                case "register": return signIn(w[1], w[2], "/app/auth/register");
                case "login": return signIn(w[1], w[2], "/app/auth/login");
                case "logout": {
                    host(w[1], "/app/auth/logout", "");
                    sessions.remove(w[1]);
                    return "logged out " + w[1];
                }
                case "users": {
                    StringBuilder out = new StringBuilder();
                    synchronized (server.store) {
                        for (User u : server.store.users.values()) {
                            out.append(u.userId).append(' ').append(u.username).append(" \"").append(u.nickname).append('"')
                                    .append(u.online ? " online" : "").append(u.deactivated ? " deactivated" : "").append('\n');
                        }
                    }
                    return out.toString().trim();
                }
                case "friend":
                    return im(w[1], "POST", "/app/sdk/friends/requests", J.o("user_id", userId(w[2]),
                            "request_id", "console-" + System.nanoTime(), "message", rest(w, 3), "source", "search"));
                case "accept":
                case "reject":
                    return im(w[1], "POST", "/app/sdk/friends/requests/respond",
                            J.o("notice_id", w.length > 2 ? w[2] : latestNotice(w[1]), "action", w[0]));
                case "send":
                    return im(w[1], "POST", "/app/sdk/messages/send", J.o("conversation_id", conversationId(w[1], w[2]),
                            "client_message_id", "console-" + System.nanoTime(), "type", "text", "text", rest(w, 3)));
                case "media":
                    return media(w[1], w[2], w[3], java.nio.file.Path.of(rest(w, 4)));
                case "read": {
                    String id = conversationId(w[1], w[2]);
                    String lastSeq;
                    synchronized (server.store) {
                        lastSeq = String.valueOf(conv(w[1], id).lastSeq());
                    }
                    return im(w[1], "POST", "/app/sdk/conversations/state",
                            J.o("conversation_id", id, "action", "read", "read_seq", lastSeq));
                }
                case "typing": {
                    String id = conversationId(w[1], w[2]);
                    synchronized (server.store) {
                        server.realtime.typing(userId(w[1]), J.o("conversation_id", id, "typing", !"off".equals(rest(w, 3))));
                    }
                    return "ok";
                }
                case "recall": {
                    String id;
                    synchronized (server.store) {
                        Store.Msg msg = server.store.messages.get(Long.parseLong(w[2]));
                        id = Views.convId(msg.conv, userId(w[1]));
                    }
                    return im(w[1], "POST", "/app/sdk/messages/recall", J.o("conversation_id", id, "mid", w[2]));
                }
                case "group": {
                    java.util.List<String> ids = new java.util.ArrayList<>();
                    for (String name : w[2].split(",")) ids.add(userId(name));
                    String reply = im(w[1], "POST", "/app/sdk/groups/create",
                            J.o("request_id", "group-create-" + java.util.UUID.randomUUID(), "member_ids", ids));
                    if (w.length > 3) {
                        String groupId = J.parse(reply).optJSONObject("group").optString("group_id");
                        return im(w[1], "POST", "/app/sdk/groups/name", J.o("group_id", groupId, "name", rest(w, 3)));
                    }
                    return reply;
                }
                case "call":
                    return im(w[1], "POST", "/app/sdk/calls/create", J.o("device_id", "console-" + w[1],
                            "media", w.length > 3 ? w[3] : "audio", "request_id", java.util.UUID.randomUUID().toString(),
                            "target_user_id", userId(w[2])));
                case "callact":
                    return im(w[1], "POST", "/app/sdk/calls/" + w[2], J.o("call_id", w.length > 3 ? w[3] : latestCall(w[1]),
                            "device_id", "console-" + w[1]));
                case "api":
                    return im(w[1], w[2], w[3], w.length > 4 ? J.parse(rest(w, 4)) : null);
                case "config":
                    return config(w[1], rest(w, 2));
                case "cap":
                    return capability(w[1], "on".equals(w[2]));
                case "captcha":
                    synchronized (server.store) {
                        Store.HostSession hs = server.store.sessions.get(w[1]);
                        return hs == null ? "no such session" : String.valueOf(hs.captcha.get(w[2]));
                    }
                case "expire": {
                    String id = userId(w[1]);
                    int n = 0;
                    synchronized (server.store) {
                        for (Store.Token token : server.store.tokens.values()) {
                            if (id.equals(token.userId) && token.expiresAt > server.store.time()) {
                                token.expiresAt = server.store.time();
                                n++;
                            }
                        }
                    }
                    return "expired " + n + " token(s) of " + w[1];
                }
                case "drop":
                    server.realtime.disconnect(userId(w[1]), null);
                    return "closed the sockets of " + w[1];
                case "deactivate": {
                    String signed = signIn(w[1], w[2], "/app/auth/login");
                    if (!signed.startsWith("signed in")) return signed;
                    Res res = host(w[1], "/app/auth/deactivate", form("password", w[2]));
                    sessions.remove(w[1]);
                    return "deactivate " + w[1] + ": " + res.text();
                }
                case "errors":
                    synchronized (server.store) {
                        StringBuilder out = new StringBuilder();
                        for (JSONObject e : server.store.clientErrors) out.append(e).append('\n');
                        return out.toString().trim();
                    }
                default:
                    return "unknown command (help)";
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return "missing argument (help)";
        } catch (RuntimeException | java.io.IOException e) {
            return "error: " + e.getMessage();
        }
    }

    /** Prints the frames console users receive. */
    void watch(String userId, String frame) {
        for (Map.Entry<String, String[]> entry : sessions.entrySet()) {
            if (userId.equals(entry.getValue()[2])) {
                JSONObject f = J.parse(frame);
                String data = f.optJSONObject("data").toString();
                System.out.println("[" + entry.getKey() + " <- " + f.optString("event") + "] "
                        + (data.length() > 300 ? data.substring(0, 300) + "..." : data));
            }
        }
    }

    private static String rest(String[] w, int from) {
        return from >= w.length ? "" : String.join(" ", java.util.Arrays.copyOfRange(w, from, w.length));
    }

    private Res dispatch(String method, String path, Map<String, String> headers, byte[] body) {
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        return server.router.dispatch(new Req(method, path, Http.parseQuery(query), headers, body));
    }

    private Res host(String name, String path, String form) {
        Map<String, String> headers = new LinkedHashMap<>();
        String[] session = sessions.get(name);
        if (session != null) headers.put("phpsid", session[0]);
        headers.put("content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        return dispatch("POST", path, headers, form.getBytes(StandardCharsets.UTF_8));
    }

    private static String form(String... kv) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (out.length() > 0) out.append('&');
            out.append(java.net.URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=')
                    .append(java.net.URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    /** Register or log in, then fetch an IM token. */
    private String signIn(String name, String password, String path) {
        sessions.remove(name);
        String captcha = "";
        boolean register = path.endsWith("register");
        ChatServer.Options o = server.store.options;
        if (register ? o.registerCaptcha : o.loginCaptcha) {
            // answer the captcha as a person would read it off the image
            Res image = dispatch("GET", "/app/auth/captcha?scene=" + (register ? "register" : "login"), Map.of(), null);
            String phpsid = image.headers.get("PHPSID");
            sessions.put(name, new String[] {phpsid, null, null});
            synchronized (server.store) {
                captcha = server.store.sessions.get(phpsid).captcha.get(register ? "register" : "login");
            }
        }
        Res res = host(name, path, form("account", name, "password", password, "captcha", captcha));
        if (res.data() == null) return "failed: " + res.text();
        String phpsid = res.headers.get("PHPSID");
        sessions.put(name, new String[] {phpsid, null, null});
        Res token = host(name, "/app/auth/token", form("platform", "android", "manufacturer", "console",
                "package_name", "com.melnobex.host"));
        if (token.data() == null) return "failed: " + token.text();
        String userId = token.data().optJSONObject("user").optString("user_id");
        sessions.put(name, new String[] {phpsid, token.data().optString("token"), userId});
        return "signed in " + name + " as " + userId;
    }

    /** An /app/sdk request as a console user; returns the reply's data (or the error). */
    /** Uploads a local file (multipart, as the app does) and sends it as a message of that type. */
    private String media(String name, String target, String type, java.nio.file.Path file) throws java.io.IOException {
        String[] session = sessions.get(name);
        if (session == null) return "sign in " + name + " first (login NAME PASSWORD)";
        String boundary = "console" + System.nanoTime();
        String mime = java.nio.file.Files.probeContentType(file);
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + type + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: "
                + (mime == null ? "application/octet-stream" : mime) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(java.nio.file.Files.readAllBytes(file));
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("authorization", "Bearer " + session[1]);
        headers.put("content-type", "multipart/form-data; boundary=" + boundary);
        Res res = dispatch("POST", "/app/sdk/media/upload", headers, body.toByteArray());
        JSONObject data = res.data();
        if (data == null) return "failed " + res.status + ": " + res.text();
        return im(name, "POST", "/app/sdk/messages/send", J.o("conversation_id", conversationId(name, target),
                "client_message_id", "console-" + System.nanoTime(), "type", type, "media", data.optJSONObject("media")));
    }

    private String im(String name, String method, String path, JSONObject body) {
        String[] session = sessions.get(name);
        if (session == null) return "sign in " + name + " first (login NAME PASSWORD)";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("authorization", "Bearer " + session[1]);
        headers.put("content-type", "application/json; charset=utf-8");
        Res res = dispatch(method, path, headers, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject data = res.data();
        return data != null ? data.toString() : "failed " + res.status + ": " + res.text();
    }

    private String userId(String username) {
        synchronized (server.store) {
            User user = server.store.userByName(username);
            if (user == null) throw new IllegalArgumentException("no user " + username);
            return user.userId;
        }
    }

    /** A group id as given ("g1001"), else the direct chat with a username. */
    private String conversationId(String name, String target) {
        synchronized (server.store) {
            if (server.store.groups.containsKey(target)) return "group_" + target;
        }
        return Views.directId(userId(target));
    }

    private Store.Conv conv(String name, String conversationId) {
        if (conversationId.startsWith("group_")) return server.store.groupConv(server.store.groups.get(conversationId.substring(6)));
        return server.store.direct(userId(name), Views.peerOfDirectId(conversationId));
    }

    private String latestNotice(String name) {
        String me = userId(name);
        synchronized (server.store) {
            Notice latest = null;
            for (Notice n : server.store.notices.values()) {
                if (me.equals(n.recipientId) && "pending".equals(n.status)) latest = n;
            }
            if (latest == null) throw new IllegalArgumentException("no pending notice for " + name);
            return String.valueOf(latest.id);
        }
    }

    private String latestCall(String name) {
        String me = userId(name);
        synchronized (server.store) {
            Call latest = null;
            for (Call c : server.store.calls.values()) {
                if (me.equals(c.callerId) || me.equals(c.calleeId)) latest = c;
            }
            if (latest == null) throw new IllegalArgumentException("no call for " + name);
            return latest.id;
        }
    }

    private String config(String key, String value) {
        ChatServer.Options o = server.store.options;
        synchronized (server.store) {
            switch (key) {
                case "app_name": o.appName = value; break;
                case "register_enabled": o.registerEnabled = Boolean.parseBoolean(value); break;
                case "register_captcha": o.registerCaptcha = Boolean.parseBoolean(value); break;
                case "login_captcha": o.loginCaptcha = Boolean.parseBoolean(value); break;
                case "refuse_token": o.refuseToken = Boolean.parseBoolean(value); break;
                default: return "unknown key " + key;
            }
        }
        return key + " = " + value;
    }

    /** Switches a capability and sends configuration.updated to every user. */
    private String capability(String name, boolean on) {
        Store s = server.store;
        synchronized (s) {
            if (!s.capabilities.containsKey(name)) return "unknown capability " + name;
            s.capabilities.put(name, on);
            s.configurationRevision++;
            Realtime.Outbox box = new Realtime.Outbox(s, server.realtime, s.nextEventId());
            JSONObject data = J.o("revision", s.configurationRevision, "capabilities", new JSONObject(s.capabilities),
                    "media_limits", ChatHandler.mediaLimits(s));
            for (String id : s.users.keySet()) box.send(id, "configuration.updated", data);
            return name + " = " + on + " (revision " + s.configurationRevision + ")";
        }
    }
}
