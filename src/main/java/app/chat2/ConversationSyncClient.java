package app.chat2;

import android.app.Application;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The timeline disk cache behind ConversationStore mode 0: one JSON file per user and
 * conversation under noBackupFilesDir/acmechat/timelines/<userHash>/, written atomically.
 */
public final class ConversationSyncClient {
    public final File root;

    public ConversationSyncClient(Application application) {
        this.root = new File(new File(application.getNoBackupFilesDir(), "acmechat"), "timelines");
    }

    /** The cache file of one conversation of a user (its name is the SHA-256 of the conversation id). */
    public File fileFor(UserIdentity owner, String conversationId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(conversationId.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(digest.length * 2 + 5);
            for (byte value : digest) {
                name.append(Character.forDigit((value >>> 4) & 0xf, 16)).append(Character.forDigit(value & 0xf, 16));
            }
            return new File(new File(root, owner.userHash), name.append(".json").toString());
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("SHA-256 is unavailable", unavailable);
        }
    }

    /** Writes a timeline: the conversation row, the confirmed window and the messages being sent. */
    public void save(UserIdentity owner, String conversationId, ConversationSnapshot3 timeline) throws IOException {
        byte[] bytes;
        try {
            JSONArray messages = new JSONArray();
            for (Message2 message : timeline.messages) {
                messages.put(message.toJson());
            }
            JSONArray outgoing = new JSONArray();
            for (OutgoingMessage message : timeline.outgoing) {
                // The cache holds text and local media sends only (OutgoingMessage.toJson); a contact card or a
                // forwarded copy being sent carries no upload limit and is left out.
                if (message.message.type != MessageType.TEXT && message.message.uploadLimit == null) continue;
                outgoing.put(message.toJson());
            }
            bytes = new JSONObject()
                    .put("version", 1)
                    .put("conversation_id", conversationId)
                    .put("conversation", timeline.conversation == null ? JSONObject.NULL : timeline.conversation.toJson())
                    .put("messages", messages)
                    .put("outgoing", outgoing)
                    .put("has_older", timeline.hasOlder)
                    .put("has_newer", timeline.hasNewer)
                    .put("deletion_revision", timeline.deletionRevision)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException error) {
            throw new IOException("Timeline is not JSON encodable", error);
        }
        File file = fileFor(owner, conversationId);
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create the timeline cache directory");
        }
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = atomic.startWrite();
        try {
            output.write(bytes);
            atomic.finishWrite(output);
        } catch (IOException error) {
            atomic.failWrite(output);
            throw error;
        }
    }

    /**
     * Drops the cached timeline of a conversation (it was hidden or left, so the next open loads
     * it from the server).
     */
    public void loadFromServer(UserIdentity owner, String conversationId) throws IOException {
        File file = fileFor(owner, conversationId);
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to drop the cached timeline");
        }
    }

    /**
     * Reads the cached timeline of a conversation of owner (what save wrote), or null when none is
     * cached. It shows until the server's first page arrives, so it counts as not synced.
     */
    public ConversationSnapshot3 lookup(UserIdentity owner, String conversationId) throws IOException, ProtocolException {
        File file = fileFor(owner, conversationId);
        if (!file.isFile()) {
            return null;
        }
        byte[] bytes = new AtomicFile(file).readFully();
        try {
            JSONObject cached = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (cached.optInt("version") != 1 || !conversationId.equals(cached.optString("conversation_id"))) {
                return null;
            }
            Conversation conversation = cached.isNull("conversation") ? null
                    : Conversation.fromJson(cached.getJSONObject("conversation"));
            JSONArray messageItems = cached.getJSONArray("messages");
            java.util.ArrayList<Message2> messages = new java.util.ArrayList<>(messageItems.length());
            for (int index = 0; index < messageItems.length(); index++) {
                messages.add(Message2.fromJson(messageItems.getJSONObject(index), owner.userId));
            }
            JSONArray outgoingItems = cached.getJSONArray("outgoing");
            java.util.ArrayList<OutgoingMessage> outgoing = new java.util.ArrayList<>(outgoingItems.length());
            for (int index = 0; index < outgoingItems.length(); index++) {
                outgoing.add(OutgoingMessage.fromJson(outgoingItems.getJSONObject(index), owner.userId));
            }
            return new ConversationSnapshot3(conversationId, conversation, messages, outgoing,
                    java.util.Collections.<String, Message2>emptyMap(), java.util.Collections.<Message2>emptyList(),
                    cached.getBoolean("has_older"), cached.getBoolean("has_newer"), false, false,
                    cached.getLong("deletion_revision"));
        } catch (JSONException error) {
            throw new IOException("Cached timeline is not valid JSON", error);
        }
    }
}
