/*
 * Bundles several unrelated roles in one class, with a numeric kind tag and two untyped slots,
 * primary and secondary, whose meaning depends on the constructor used. Built from text and
 * mentions, it is a chat draft: toJson writes it, and parseDraft and createDraft validate it.
 * Built from SharedPreferences, it is a draft store that mirrors prefixed preference entries into
 * a ConcurrentHashMap and writes through in saveDraft. Built from an Application, it is a per-user
 * directory cache of JSON files, pruned to eight. Built from a ContentResolver, it reads content
 * or file URIs and streams multipart media uploads on an executor, while run posts an avatar file
 * through a HostApiClient and onResult and onFailure forward to a SessionTask.
 */
package codec;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.AtomicFile;

import app.auth.ApiCall;
import app.auth.ApiException;
import app.auth.HostApiClient;
import app.auth.Session;
import app.auth.User;
import app.chat2.CallbackExecutor;
import app.chat2.CancellableRequest;
import app.chat2.UserProfile;
import app.chat2.Presence;
import app.chat2.SearchResults;
import app.chat2.ConversationSnapshot2;
import app.chat2.CursorRef;
import app.chat2.ChatMember;
import app.chat2.DirectoryPage;
import app.chat2.DirectoryUpdate;
import app.chat2.DraftMention;
import app.chat2.ErrorCode;
import app.chat2.ExecutorHolder2;
import app.chat2.ExtensionFilter;
import app.chat2.ForwardSession;
import app.chat2.MediaAttachment;
import app.chat2.MediaSource;
import app.chat2.MessageType;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;
import app.chat2.UserIdentity;
import app.util.FileComparator;
import app.compat.CompatHelper;
import app.session.SessionTask;
import app.chat2.ListUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairHolder
        implements
        ApiCall, ResultCallback3 {
    /**
     * Set by each constructor and never reassigned; onResult does not branch on it.
     */
    public final int kind;
    /**
     * Holds the draft text, draft map, cache directory, content resolver, avatar file or session
     * task, depending on the constructor. Each method casts it to the type its role expects, so
     * calling a method on the wrong kind of holder fails with ClassCastException.
     */
    public Object primary;
    /**
     * Companion slot: mention list, SharedPreferences (possibly null), upload executor,
     * HostApiClient or ForwardSession, cast per method like primary.
     */
    public Object secondary;

    /**
     * Stores both slots as given without checks, so the methods that later cast them rely on the
     * caller passing matching types.
     */
    public PairHolder(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    public PairHolder(Object secondary, Object primary, int kind, boolean unused) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Builds the media uploader. The resolver is used by readMediaBytes and buildMediaPayload, and
     * the shared callback executor is the one startUpload submits to. Both are null-checked here,
     * so a missing executor fails at construction rather than on the first upload.
     */
    public PairHolder(ContentResolver resolver) {
        this.kind = 28;
        ExecutorService executor = CallbackExecutor.executor;
        this.primary = Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(executor, "executor");
        this.secondary = executor;
    }

    /**
     * Builds the draft store. primary becomes a concurrent in-memory copy of the String
     * preferences under the draft prefix, so saveDraft can compare without reading disk. With null
     * preferences the map starts empty and drafts live in memory only.
     */
    public PairHolder(SharedPreferences preferences) {
        super();
        this.kind = 25;
        this.primary = new ConcurrentHashMap<String, String>();
        this.secondary = preferences;
        if (preferences != null) {
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                // The prefix is the one draftKey writes, so only draft entries are loaded and
                // other preference values are skipped.
                if (entry.getKey() != null && entry.getKey().startsWith("im.sdk.chat-draft.v2.") && entry.getValue() instanceof String) {
                    ((ConcurrentHashMap) this.primary).put(entry.getKey(), (String) entry.getValue());
                }
            }
        }
    }

    /**
     * Builds the directory cache in the chatapp/friends folder under the no-backup files dir. The
     * folder is not created here; saveDirectoryPage creates it on the first write.
     */
    public PairHolder(Application application) {
        super();
        this.kind = 27;
        File directory = new File(application.getNoBackupFilesDir(), "chatapp/friends");
        ExecutorService executor = ExecutorHolder2.executor;
        this.primary = directory;
        this.secondary = executor;
    }

    /**
     * Builds a draft value without validating it; createDraft does the checks before calling here.
     */
    public PairHolder(String text, List mentions) {
        this.kind = 24;
        this.primary = text;
        this.secondary = ListUtils.unmodifiableCopy(mentions);
    }

    @Override
    public void onResult(Object result) {
        switch (this.kind) {
            default:
                // Turns the search results into a snapshot tied to the forward session's source
                // conversation and hands it to the session task. This requires primary to hold a
                // SessionTask and secondary a ForwardSession.
                ConversationSnapshot2 snap = ConversationSnapshot2.build((SearchResults) result, ((ForwardSession) this.secondary).sourceConversationId);
                ((SessionTask) this.primary).onResult(snap);
        }
    }

    /**
     * Each account's cache is <userHash>.json in the cache directory. AtomicFile lets a write be
     * committed with finishWrite or rolled back with failWrite.
     */
    public AtomicFile cacheFile(String userHash) {
        return new AtomicFile(new File((File) this.primary, userHash.concat(".json")));
    }

    /**
     * Keeps at most eight cache files. Files are filtered with ExtensionFilter(0), sorted with
     * FileComparator(20) and deleted from the front of that order, skipping the current user's
     * file. Example: with 11 files and the current user's file third, files one, two and four are
     * deleted, leaving eight.
     */
    public void pruneOldCache(String userHash) {
        ExtensionFilter filter = new ExtensionFilter(0);
        File[] files = ((File) this.primary).listFiles(filter);
        // A null listing (for example a missing directory) or eight files or fewer leaves nothing
        // to prune.
        if (files != null && files.length > 8) {
            Arrays.sort(files, new FileComparator(20));
            int remaining = files.length;
            for (File file : files) {
                // Checked before each deletion so pruning stops as soon as the count is back to
                // eight.
                if (remaining <= 8) {
                    return;
                }

                if (!file.getName().equals(userHash.concat(".json"))) {
                    new AtomicFile(file).delete();
                    remaining--;
                }
            }
        }
    }

    /**
     * Reads the cached page for the account given by token and bot id. Returns null when no user
     * hash can be made, the file cannot be read, or its contents are invalid; invalid files are
     * also deleted. Synchronized with save and update, which reenter the same lock when they call
     * in here.
     */
    public synchronized DirectoryPage loadDirectoryPage(String accessToken, String botId) {
        String userHash = null;
        try {
            userHash = UserIdentity.create(accessToken, botId).userHash;
        } catch (ProtocolException ignored) {
        }

        // A failing UserIdentity.create leaves userHash null, so an unusable token simply means no
        // cache.
        if (userHash == null) {
            return null;
        }

        AtomicFile file = this.cacheFile(userHash);
        try {
            byte[] data;
            try (FileInputStream input = file.openRead();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the file at 1 MiB (1048576 bytes). Going over throws JSONException, so
                    // the oversized file is treated as corrupt and deleted below.
                    if (output.size() + read > 1048576) {
                        throw new JSONException("Directory cache exceeds its size limit");
                    }
                    output.write(buffer, 0, read);
                }
                data = output.toByteArray();
            }

            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // Only version 1 is understood. getInt also throws when the key is missing, so both
            // cases discard the file.
            if (root.getInt("version") != 1) {
                throw new JSONException("Directory cache version changed");
            }
            return DirectoryPage.parse(root.getJSONObject("page"));
        } catch (IOException e) {
            return null;
        } catch (JSONException | ProtocolException e) {
            file.delete();
            return null;
        }
    }

    /**
     * Writes {version: 1, saved_at, page: {items, initials, next_cursor, has_more}}, the layout
     * loadDirectoryPage reads back. Nothing is saved for an invalid identity, more than 1000
     * items, over 1 MiB of encoded data or an unusable directory. JSON and I/O errors are
     * swallowed, so caching never fails the caller.
     */
    public synchronized void saveDirectoryPage(String accessToken, String botId, DirectoryPage page) {
        FileOutputStream stream = null;
        String userHash = null;
        try {
            userHash = UserIdentity.create(accessToken, botId).userHash;
        } catch (ProtocolException ignored) {
        }

        if (userHash != null && page.items.size() <= 1000) {
            try {
                JSONArray items = new JSONArray();
                for (ChatMember entry : (List<ChatMember>) page.items) {
                    items.put(entry.toJson());
                }

                JSONObject pageJson = new JSONObject().put("items", items).put("initials", new JSONArray(page.initials));
                Object nextCursor = page.nextCursor;
                // A null cursor is written as JSONObject.NULL because put with a Java null would
                // drop the key.
                JSONObject pageData = pageJson.put("next_cursor", nextCursor == null ? JSONObject.NULL : nextCursor)
                        .put("has_more", page.hasMore);
                byte[] bytes = new JSONObject().put("version", 1).put("saved_at", System.currentTimeMillis())
                        .put("page", pageData).toString().getBytes(StandardCharsets.UTF_8);
                File directory = (File) this.primary;
                // The byte limit matches the 1 MiB read limit, so a saved file always fits the
                // loader's size cap. The directory is created lazily on first save.
                if (bytes.length > 1048576 || !directory.isDirectory() && !directory.mkdirs()) {
                    return;
                }

                AtomicFile file = this.cacheFile(userHash);
                try {
                    // Pruning runs only after finishWrite has committed the new file.
                    stream = file.startWrite();
                    stream.write(bytes);
                    file.finishWrite(stream);
                    this.pruneOldCache(userHash);
                } catch (IOException e) {
                    // failWrite discards the partial output and leaves the previous cache file in
                    // place.
                    if (stream != null) {
                        file.failWrite(stream);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Patches the cached page with one contact change instead of refetching. It loads the page,
     * replaces or removes the first entry for the update's user, re-sorts, rebuilds the initials,
     * then saves or deletes the cache. Nothing happens when no page is cached or the contact is
     * not in it.
     */
    public synchronized void applyDirectoryUpdate(String accessToken, String botId, DirectoryUpdate update) {
        DirectoryPage page = this.loadDirectoryPage(accessToken, botId);
        if (page == null) {
            return;
        }

        List items = page.items;
        ArrayList list = new ArrayList<>(items);
        int index = 0;
        while (index < list.size()) {
            // Entries are matched by user id only.
            if (!update.contact.userId.equals(((ChatMember) list.get(index)).user.userId)) {
                index++;
                continue;
            }

            // only the first entry for the contact is replaced or removed
            if (update.isPresent()) {
                String entryId = update.entryId;
                Boolean marked = update.marked;
                UserProfile contact = update.contact;
                Presence status = update.status;
                String displayName = update.displayName;
                String initial = update.initial;
                String remark = update.remark;
                list.set(index, new ChatMember(entryId, contact, status, remark, displayName, initial, marked));
            } else {
                // A non-present update removes the contact's entry.
                list.remove(index);
            }

            // Re-sorts with FileComparator(19), since a changed entry may belong at a different
            // position.
            Collections.sort(list, new FileComparator(19));
            List initials;
            // With more pages pending, the cached initials are kept because they may cover entries
            // not loaded. For a complete list they are rebuilt from the remaining entries only, so
            // removing the last contact under an initial drops that initial.
            if (page.hasMore) {
                initials = new ArrayList<>(page.initials);
            } else {
                initials = new ArrayList<>();
            }

            for (ChatMember entry : (ArrayList<ChatMember>) list) {
                if (!initials.contains(entry.initial)) {
                    initials.add(entry.initial);
                }
            }

            // The merged initials are re-sorted with FileComparator(18) after new ones are
            // appended.
            Collections.sort(initials, new FileComparator(18));
            // An empty first page that still has more pages is deleted, so the next load returns
            // null. An empty complete list is saved as empty.
            if (list.isEmpty() && page.hasMore) {
                String userHash = null;
                try {
                    userHash = UserIdentity.create(accessToken, botId).userHash;
                } catch (ProtocolException ignored) {
                }

                if (userHash != null) {
                    this.cacheFile(userHash).delete();
                }
            } else {
                String nextCursor = page.nextCursor;
                boolean hasMore = page.hasMore;
                this.saveDirectoryPage(accessToken, botId, new DirectoryPage(list, initials, nextCursor, hasMore));
            }

            // Returns after the first match, so at most one entry is changed per update.
            return;
        }
    }

    /**
     * Returns true only when the stored draft changed. False means JSON encoding failed, no key
     * could be made, or the stored JSON is identical. A missing entry matches only an empty draft.
     */
    public boolean saveDraft(PairHolder draft, String accessToken, String botId,
            int conversationType, String conversationId) {
        String json;
        try {
            json = draft.toJson();
        } catch (JSONException ignored) {
            return false;
        }
        // The key depends on account, conversation type and id; an empty id or invalid identity
        // gives null.
        String key = draftKey(conversationType, accessToken, botId, conversationId);
        if (key == null) {
            return false;
        }
        ConcurrentHashMap<String, String> items = (ConcurrentHashMap<String, String>) this.primary;
        String current = items.get(key);
        // Example: no stored entry with empty text returns false because there is nothing to
        // remove, and stored JSON equal to the new JSON also returns false.
        if (current == null ? ((String) draft.primary).isEmpty() : current.equals(json)) {
            return false;
        }
        boolean empty = ((String) draft.primary).isEmpty();
        SharedPreferences preferences = (SharedPreferences) this.secondary;
        // An empty draft is removed rather than stored, which is why a missing entry counts as
        // empty above. The map is updated before apply, which writes to disk asynchronously, so
        // later reads see the new value at once.
        if (empty) {
            items.remove(key);
            if (preferences != null) {
                preferences.edit().remove(key).apply();
            }
        } else {
            items.put(key, json);
            if (preferences != null) {
                preferences.edit().putString(key, json).apply();
            }
        }
        return true;
    }

    @Override
    public void onFailure(ProtocolException error) {
        ((SessionTask) this.primary).onFailure(error);
    }

    /**
     * Creates a new draft with empty text and no mentions; createDraft returns this form for any
     * empty text.
     */
    public static PairHolder emptyDraft() {
        return new PairHolder("", Collections.emptyList());
    }

    /**
     * Wraps the message as an INVALID_ARGUMENT protocol error for draft validation failures.
     */
    public static ProtocolException draftError(String message) {
        return new ProtocolException(ErrorCode.INVALID_ARGUMENT, message);
    }

    /**
     * Derives the preference key as SHA-256 over the user hash, the conversation type name and the
     * conversation id, separated by zero bytes, then written as lowercase hex after the prefix.
     * The separators keep, for example, parts "ab","c" and "a","bc" from hashing the same, as long
     * as no part contains a zero byte. Returns null for an empty id or when the identity or digest
     * cannot be created.
     */
    public static String draftKey(int conversationType, String accessToken,
            String botId, String conversationId) {
        if (conversationId.isEmpty()) {
            return null;
        }
        try {
            UserIdentity identity = UserIdentity.create(accessToken, botId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(identity.userHash.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(app.chat2.Helpers.conversationTypeName(conversationType).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(conversationId.getBytes(StandardCharsets.UTF_8));
            byte[] bytes = digest.digest();
            // Capacity is 32 digest bytes times two hex digits, plus 21 characters of prefix.
            StringBuilder key = new StringBuilder(bytes.length * 2 + 21);
            key.append("im.sdk.chat-draft.v2.");
            for (byte value : bytes) {
                // Writes the high nibble then the low one. The shift and mask keep negative bytes
                // in 0..15, so byte 0xA3 becomes "a" then "3".
                key.append(Character.forDigit((value >>> 4) & 0xf, 16));
                key.append(Character.forDigit(value & 0xf, 16));
            }
            return key.toString();
        } catch (ProtocolException | NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    /**
     * Validates on the caller's thread, then runs uploadMedia on the executor in secondary and
     * returns the handle at once. Only image, voice, video and file types are accepted, and
     * maxBytes must be at least 1. Other values throw IllegalArgumentException instead of reaching
     * the listener.
     */
    public CancellableRequest startUpload(String baseUrl, SessionTask task, MessageType type, String mediaUri, String coverUri, long maxBytes, CursorRef listener) {
        if (type != MessageType.IMAGE && type != MessageType.VOICE && type != MessageType.VIDEO && type != MessageType.FILE) {
            throw new IllegalArgumentException("Unsupported upload message type");
        }
        if (maxBytes < 1L) {
            throw new IllegalArgumentException("Invalid upload limit");
        }
        CancellableRequest upload = new CancellableRequest(listener);
        Future future = upload.future = ((ExecutorService) this.secondary).submit(() -> {
            uploadMedia(baseUrl, task, type, mediaUri, coverUri, maxBytes, upload);
        });
        // Handles a cancel that arrives while submit is still running: the flag is checked after
        // the future is stored, and the task is then cancelled with interruption.
        if (upload.cancelled.get()) {
            future.cancel(true);
        }
        return upload;
    }

    /**
     * Builds a multipart POST by hand, streams it with a fixed Content-Length and checks the
     * response. The outcome goes to the handle through complete or fail rather than being
     * returned. Returns early without either when binding fails or cancellation is seen
     * mid-stream. finally disconnects and releases any opened connection.
     */
    public void uploadMedia(String baseUrl, SessionTask task, MessageType type, String mediaUri,
            String coverUri, long maxBytes, CancellableRequest upload) {
        ErrorCode protocolError = ErrorCode.PROTOCOL_ERROR;
        String typePart = "";
        HttpURLConnection connection = null;
        try {
            MediaSource source = buildMediaPayload(mediaUri, type, maxBytes);
            long size = source.size;
            byte[] cover;
            // Only videos read a cover. An unreadable, empty or over-2 MiB cover is dropped, and
            // the video then goes to the plain upload endpoint with a type field.
            if (type == MessageType.VIDEO) {
                cover = readMediaBytes(coverUri);
            } else {
                cover = null;
            }
            if (cover != null && (cover.length < 1 || cover.length > 2097152)) {
                cover = null;
            }
            boolean hasCover = cover != null;

            String boundary = "----MediaUpload" + UUID.randomUUID().toString().replace("-", "");
            StringBuilder builder = new StringBuilder();
            // The type part is sent only when there is no cover; a request with a cover goes to
            // the video endpoint and omits it.
            if (!hasCover) {
                typePart = "--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n"
                        + type.getWireName() + "\r\n";
            }
            String header = builder.append(typePart).append("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(sanitizeFileName(source.fileName))
                    .append("\"\r\nContent-Type: ")
                    .append(source.mimeType).append("\r\n\r\n")
                    .toString();
            Charset charset = StandardCharsets.UTF_8;
            byte[] headerBytes = header.getBytes(charset);
            byte[] coverHeader;
            if (hasCover) {
                coverHeader = ("\r\n--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"cover\"; filename=\"cover.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                        .getBytes(charset);
            } else {
                coverHeader = new byte[0];
            }
            byte[] trailer = ("\r\n--" + boundary + "--\r\n").getBytes(charset);
            // Must be exact because fixed-length streaming is used. Example: a 97-byte header, a
            // 5000-byte file, no cover and a 46-byte trailer give 5143.
            long contentLength = headerBytes.length + size + coverHeader.length;
            contentLength += hasCover ? cover.length : 0L;
            contentLength += trailer.length;

            connection = (HttpURLConnection) new URL(baseUrl
                    + (hasCover ? "/app/sdk/media/video" : "/app/sdk/media/upload")).openConnection();
            // A false result means the request was already cancelled; finally still disconnects
            // this connection.
            if (!upload.bindConnection(connection)) {
                return;
            }
            // Redirects are not followed, so a 3xx status is treated as a normal response and read
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // task.argument is cast to String and sent as the bearer token.
            connection.setRequestProperty("Authorization", "Bearer " + (String) task.argument);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(contentLength);

            try (InputStream input = source.openStream();
                 OutputStream output = connection.getOutputStream()) {
                output.write(headerBytes);
                byte[] buffer = new byte[32768];
                // Progress covers media plus cover bytes and is capped at 99 until the response is
                // validated. Example: 3000 of 10000 bytes reports 30.
                long progressTotal = (hasCover ? cover.length : 0L) + size;
                int lastProgress = -1;
                long written = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Cancellation is polled once per chunk; returning here leaves the request
                    // unfinished and finally closes the connection.
                    if (upload.isCancelled()) {
                        return;
                    }
                    written += read;
                    // The size came from metadata, and any other byte count would break the fixed
                    // Content-Length. Reading more fails here, reading fewer fails after the loop,
                    // and both are reported as network errors.
                    if (written > size) {
                        throw new IOException("Media changed during upload");
                    }
                    output.write(buffer, 0, read);
                    int progress = (int) Math.min(99L, 100L * written / progressTotal);
                    // Reports only when the percentage changes, so a large file does not flood the
                    // listener.
                    if (progress != lastProgress) {
                        upload.reportProgress(progress);
                    }
                    lastProgress = progress;
                }
                if (written != size) {
                    throw new IOException("Media size changed during upload");
                }
                if (hasCover) {
                    output.write(coverHeader);
                    output.write(cover);
                    int progress = (int) Math.min(99L, (written + cover.length) * 100L / progressTotal);
                    if (progress != lastProgress) {
                        upload.reportProgress(progress);
                    }
                }
                output.write(trailer);
            }

            int responseCode = connection.getResponseCode();
            InputStream responseStream;
            // Statuses from 400 up read the error stream. Either body then goes through
            // readEnvelopeData together with the status code.
            if (responseCode < 400) {
                responseStream = connection.getInputStream();
            } else {
                responseStream = connection.getErrorStream();
            }
            // getErrorStream returns null when the server sent no error body.
            if (responseStream == null) {
                throw new ProtocolException(protocolError, "Media upload returned an empty response");
            }
            String body;
            try (InputStream response = responseStream) {
                body = readUploadResponse(response);
            }
            Object data = CompatHelper.readEnvelopeData(responseCode, body, "media upload");
            if (!(data instanceof JSONObject)) {
                throw new ProtocolException(protocolError, "Media upload data must be an object");
            }
            MediaAttachment media = MediaAttachment.fromJson(CompatHelper.readObject((JSONObject) data, "media"));
            // The returned metadata must match the requested type; for example, an IMAGE upload
            // answered with audio metadata fails.
            if (type == MessageType.IMAGE && !media.isImage()
                    || type == MessageType.VOICE && !media.isAudio()
                    || type == MessageType.VIDEO && !media.isVideo()
                    || type == MessageType.FILE && !media.isDocument()) {
                throw new ProtocolException(protocolError, "Media upload returned metadata for a different message type");
            }
            // 100 is reported only after every response check has passed.
            upload.reportProgress(100);
            upload.complete(media);
        } catch (ProtocolException e) {
            upload.fail(e);
        } catch (IOException | SecurityException e) {
            upload.fail(new ProtocolException(ErrorCode.NETWORK_ERROR, "Media upload failed", e));
        } catch (RuntimeException e) {
            upload.fail(new ProtocolException(protocolError, "Media upload response could not be processed", e));
        } finally {
            if (connection != null) {
                connection.disconnect();
                upload.releaseConnection(connection);
            }
        }
    }

    /**
     * Each mention is written with start, end, a type of "all" or "user", user_id (JSON null when
     * absent) and display_name. parseDraft requires exactly the two top-level keys written here.
     */
    public String toJson() throws JSONException {
        JSONArray mentions = new JSONArray();
        for (DraftMention item : (List<DraftMention>) this.secondary) {
            mentions.put(new JSONObject()
                    .put("start", item.start)
                    .put("end", item.end)
                    .put("type", item.all ? "all" : "user")
                    .put("user_id", item.userId == null
                            ? JSONObject.NULL
                            : item.userId)
                    .put("display_name", item.displayName));
        }
        return new JSONObject()
                .put("text", (String) this.primary)
                .put("mentions", mentions)
                .toString();
    }

    /**
     * Reads a small content or file URI fully into memory, for use as a video cover. Returns null
     * instead of throwing for an empty reference, another scheme, a null or unreadable stream,
     * more than 2 MiB (2097152 bytes) or zero bytes.
     */
    public byte[] readMediaBytes(String reference) {
        if (reference == null || reference.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(reference);
        String scheme = uri.getScheme();
        if (!"content".equalsIgnoreCase(scheme) && !"file".equalsIgnoreCase(scheme)) {
            return null;
        }
        try (InputStream input = ((ContentResolver) this.primary).openInputStream(uri)) {
            if (input == null) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            int total = 0;

            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Stops as soon as the running total passes the limit, so at most one buffer
                // beyond it is read.
                if (total > 2 * 1024 * 1024) return null;
                output.write(buffer, 0, read);
            }

            return total == 0 ? null : output.toByteArray();
        } catch (IOException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * Collects name, MIME type and size for an upload without reading the data. Content URIs take
     * name and size from OpenableColumns and the type from the resolver. File URIs use the file
     * itself and a name-based type guess.
     */
    public MediaSource buildMediaPayload(String uri, MessageType type, long maxBytes) throws ProtocolException {
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        String name = type == MessageType.VOICE ? "voice.m4a"
                : type == MessageType.VIDEO ? "video.mp4"
                : type == MessageType.FILE ? "file.bin" : "image";
        String mimeType = null;
        // -1 marks an unknown size, which fails the size check below. So does any scheme other
        // than content or file, and a provider without a size column.
        long size = -1;
        File file = null;
        if ("content".equalsIgnoreCase(scheme)) {
            String[] columns = {
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE
            };
            try (Cursor cursor = ((ContentResolver) this.primary).query(parsed, columns, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        name = cursor.getString(nameIndex);
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex);
                    }
                }
            }
            mimeType = ((ContentResolver) this.primary).getType(parsed);
        } else if ("file".equalsIgnoreCase(scheme)) {
            try {
                // URI.create and the File(URI) constructor both throw IllegalArgumentException for
                // malformed, relative or non-file URIs, and both are reported as INVALID_ARGUMENT.
                file = new File(URI.create(uri));
            } catch (IllegalArgumentException exception) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Media file URI is invalid", exception, 0);
            }
            name = file.getName();
            // File.length returns 0 for a missing file, so the size check rejects it for every
            // type except FILE.
            size = file.length();
            mimeType = URLConnection.guessContentTypeFromName(name);
        }
        // Only generic files may be empty. Example: a 0-byte image fails, a 0-byte FILE passes,
        // and anything above maxBytes fails for every type.
        long minimumBytes = type == MessageType.FILE ? 0 : 1;
        if (size < minimumBytes || size > maxBytes) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Media file size is invalid");
        }
        if (mimeType == null) {
            mimeType = type == MessageType.VOICE ? "audio/mp4"
                    : type == MessageType.VIDEO ? "video/mp4" : "application/octet-stream";
        }
        String defaultFileName = type == MessageType.VOICE ? "voice.m4a"
                : type == MessageType.VIDEO ? "video.mp4"
                : type == MessageType.FILE ? "file.bin" : "image";
        // A blank provider name falls back to the per-type default.
        if (name == null || name.trim().isEmpty()) {
            name = defaultFileName;
        }
        return new MediaSource(this, parsed, file, name, mimeType, size);
    }

    /**
     * Replaces double quotes, CR and LF with underscores, the characters that would end the quoted
     * filename or the header line. Example: a"b.txt becomes a_b.txt.
     */
    public static String sanitizeFileName(String value) {
        return value.replace('"', '_').replace('\r', '_').replace('\n', '_');
    }

    /**
     * Reverses toJson for stored values. The object must have exactly two keys: a non-null text
     * and a mentions array of at most 50 objects. Each mention goes through DraftMention.fromJson
     * and the whole draft through createDraft. JSON syntax errors become protocol errors.
     */
    public static PairHolder parseDraft(String stored) throws ProtocolException {
        try {
            JSONObject root = new JSONObject(stored);
            if (root.length() != 2) {
                throw CompatHelper.protocolError("Chat draft is invalid");
            }
            String text = CompatHelper.readNullableString(root, "text");
            if (text == null) {
                throw CompatHelper.protocolError("Chat draft text is invalid");
            }
            JSONArray encodedMentions = root.optJSONArray("mentions");
            if (encodedMentions == null || encodedMentions.length() > 50) {
                throw CompatHelper.protocolError("Chat draft mentions are invalid");
            }
            ArrayList<DraftMention> mentions = new ArrayList<>(encodedMentions.length());
            for (int index = 0; index < encodedMentions.length(); index++) {
                Object value = encodedMentions.opt(index);
                if (!(value instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Chat draft mention is invalid");
                }
                mentions.add(DraftMention.fromJson((JSONObject) value));
            }
            return createDraft(text, mentions);
        } catch (JSONException exception) {
            throw CompatHelper.protocolError("Chat draft is invalid");
        }
    }

    public static PairHolder createDraft(String text, ArrayList<DraftMention> mentions) throws ProtocolException {
        Objects.requireNonNull(text, "text");
        if (text.getBytes(StandardCharsets.UTF_8).length > 65536 || mentions.size() > 50) {
            throw draftError("Chat draft is too large");
        }

        HashSet<String> recipients = new HashSet<>();
        int previousEnd = 0;
        boolean hasAll = false;
        for (DraftMention mention : mentions) {
            Objects.requireNonNull(mention, "mention");
            // start < previousEnd rejects overlapping or out-of-order ranges, while touching
            // ranges such as 0..4 then 4..8 are allowed.
            if (mention.start < previousEnd || mention.end > text.length()
                    || !text.substring(mention.start, mention.end).equals("@" + mention.displayName)) {
                throw draftError("Chat draft mention range is invalid");
            }
            previousEnd = mention.end;
            if (mention.all) {
                // An everyone mention is valid only as the draft's single mention.
                if (hasAll || !recipients.isEmpty() || mentions.size() != 1) {
                    throw draftError("@everyone cannot be mixed with user mentions");
                }
                hasAll = true;
            } else if (hasAll || !recipients.add(mention.userId)) {
                throw draftError("Chat draft mention recipient is duplicated");
            }
        }

        // Empty text yields emptyDraft(), and any other text keeps the validated mentions.
        return text.isEmpty() ? emptyDraft() : new PairHolder(text, mentions);
    }

    /**
     * Reads the response as UTF-8 and fails with PROTOCOL_ERROR once more than 1 MiB has arrived,
     * so an oversized body is not fully buffered.
     */
    public static String readUploadResponse(InputStream stream) throws IOException, ProtocolException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int total = 0;
        int length;
        while ((length = stream.read(chunk)) != -1) {
            total += length;
            if (total > 1048576) {
                throw new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Media upload response is too large");
            }
            buffer.write(chunk, 0, length);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Uploads the avatar file in primary through the HostApiClient in secondary as a multipart
     * POST, then caches the returned user. The file must exist and be 1 byte to 100 MiB (104857600
     * bytes). Non-2xx statuses go through parseError, a nonzero body code becomes ApiException,
     * and JSON and I/O errors are wrapped.
     */
    @Override
    public Object run() throws ApiException {
        File file = (File) this.primary;
        if (!file.isFile() || file.length() < 1L || file.length() > 104857600L) {
            throw new ApiException(0, 0, "\u5934\u50cf\u56fe\u7247\u65e0\u6548");
        }
        HostApiClient client = (HostApiClient) this.secondary;
        // Throws NullPointerException early if no client was stored.
        client.getClass();
        String boundary = "----HostAvatar" + Long.toHexString(System.nanoTime());
        HttpURLConnection connection = null;
        JSONObject data;
        try {
            try {
                connection = client.openConnection2("POST", "/app/auth/avatar");
                String header = "--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"avatar.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";
                Charset charset = StandardCharsets.UTF_8;
                byte[] headerBytes = header.getBytes(charset);
                byte[] trailer = ("\r\n--" + boundary + "--\r\n").getBytes(charset);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setRequestProperty("Accept", "application/json");
                // Content-Length is the header, file length and trailer summed before any bytes
                // are sent.
                connection.setFixedLengthStreamingMode(headerBytes.length + file.length() + trailer.length);
                try (OutputStream output = connection.getOutputStream();
                     InputStream input = new FileInputStream(file)) {
                    output.write(headerBytes);
                    byte[] buffer = new byte[8192];
                    long total = 0L;
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        total += (long) read;
                        // A second guard while streaming, in case the file grew past the limit
                        // after the first check.
                        if (total > 104857600L) {
                            throw new ApiException(0, 0, "\u5934\u50cf\u56fe\u7247\u8fc7\u5927");
                        }
                        output.write(buffer, 0, read);
                    }
                    output.write(trailer);
                }
                int responseCode = connection.getResponseCode();
                // Called before the status check, so it also runs for error responses.
                client.saveSessionCookie(connection);
                String body = HostApiClient.readStream(responseCode >= 200 && responseCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream());
                if (responseCode < 200 || responseCode >= 300) {
                    throw HostApiClient.parseError(responseCode, body);
                }
                JSONObject root = new JSONObject(body);
                // A missing code reads as -1 and fails like any nonzero code.
                int code = root.optInt("code", -1);
                if (code != 0) {
                    throw new ApiException(code, responseCode, root.optString("msg", "\u8bf7\u6c42\u5931\u8d25"));
                }
                JSONObject payload = root.optJSONObject("data");
                // A missing data object becomes empty, so optJSONObject("user") below yields null.
                data = payload == null ? new JSONObject() : payload;
            } catch (JSONException e) {
                throw new ApiException(200, e, "\u54cd\u5e94\u683c\u5f0f\u65e0\u6548");
            } catch (IOException e) {
                throw new ApiException(0, e, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
            }
        } catch (Throwable e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
        connection.disconnect();
        User user = HostApiClient.parseUser(data.optJSONObject("user"));
        Session session = client.loadCachedSession();
        // Replaces the cached user with the upload result and keeps the cached app name, or "IM"
        // when no session is cached.
        client.cacheSession(new Session(user, session == null ? "IM" : session.appName));
        return user;
    }
}
