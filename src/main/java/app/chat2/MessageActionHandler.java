package app.chat2;

import android.widget.Toast;

import com.melnobex.host.R;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

import app.auth.User;
import app.compat.CompatHelper;
import app.session.SessionTask;
import app.ui.GroupInviteFragment;
import app.ui.StatusCallback;
import app.ui.ToggleCallback;
import app.ui.UserProfileFragment;

/**
 * Callback shared by several actions, chosen by kind; target and payload are cast to what the
 * kind expects. Kind 8 (Fetcher): the reply to a message send; 6/7 (Fetcher): the reply to a
 * message recall / delete. Kind 11 (StatusCallback): a report
 * reason picked on the user profile. Kind 12 (ToggleCallback): the group invite card has been
 * copied to the gallery (or failed).
 */
public final class MessageActionHandler implements Fetcher, StatusCallback, ToggleCallback {
    public final Object target;
    public final int kind;
    public final Object payload;

    public MessageActionHandler(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Kind 8 (payload the auth session the send went out with): the reply {message, conversation}
     * becomes a Binding of the client message id, the conversation after the send and the server's
     * copy of the message, read as seen by the signed-in user.
     */
    @Override
    public final Object fetch(int status, String body) throws ProtocolException {
        switch (kind) {
            case 8: {
                Object data = CompatHelper.readEnvelopeData(status, body, "message send");
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Message send data must be an object");
                }
                JSONObject reply = (JSONObject) data;
                String userId = ((User) ((SessionTask) payload).target).userId;
                Message2 message = Message2.fromJson(CompatHelper.readObject(reply, "message"), userId);
                Conversation conversation = Conversation.fromJson(CompatHelper.readObject(reply, "conversation"));
                // The sent message is matched to its local copy by this id.
                if (message.clientMessageId == null) {
                    throw CompatHelper.protocolError("Sent message is missing its client message id");
                }
                return new Binding(message.clientMessageId, conversation, message);
            }
            case 6:
            case 7: {
                // Kind 6 recall, kind 7 delete (target the DeviceInfo of the request: deviceId the
                // conversation id, appVersion the mid): the reply {message, conversation, event_id}
                // of the same message, and for a delete the user's deletion revisions.
                String label = kind == 6 ? "message recall" : "message delete";
                Object data = CompatHelper.readEnvelopeData(status, body, label);
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Message action data must be an object");
                }
                JSONObject reply = (JSONObject) data;
                String userId = ((User) ((SessionTask) payload).target).userId;
                Message2 message = Message2.fromJson(CompatHelper.readObject(reply, "message"), userId);
                Conversation conversation = Conversation.fromJson(CompatHelper.readObject(reply, "conversation"));
                DeviceInfo request = (DeviceInfo) target;
                if (!request.deviceId.equals(message.conversationId) || !request.appVersion.equals(message.messageId)) {
                    throw CompatHelper.protocolError("Message action reply identity changed");
                }
                String eventId = CompatHelper.readValidatedString(reply, "event_id", 128, false);
                if (kind == 6) {
                    return new SendResult(message, conversation, eventId);
                }
                return new DispatchResult(message, conversation, eventId,
                        CompatHelper.requireLong(reply, "previous_deletion_revision"),
                        CompatHelper.requireLong(reply, "deletion_revision"));
            }
            default:
                throw new IllegalStateException("No reply parser of kind " + kind);
        }
    }

    /**
     * Kind 11 (payload the reason codes, in the order of the sheet's rows): the picked reason is
     * reported under a new request id.
     */
    @Override
    public final void onStatus(int index) {
        switch (kind) {
            case 11: {
                UserProfileFragment fragment = (UserProfileFragment) target;
                fragment.reportReason = ((int[]) payload)[index];
                fragment.reportRequestId = UUID.randomUUID().toString();
                fragment.submitReport();
                return;
            }
            default:
                throw new IllegalStateException("No status callback of kind " + kind);
        }
    }

    /**
     * Kind 12: the temporary PNG in payload is deleted, the fragment may save again, and a toast
     * says how it went.
     */
    @Override
    public final void onToggled(boolean success) {
        switch (kind) {
            case 12: {
                GroupInviteFragment fragment = (GroupInviteFragment) target;
                ((File) payload).delete();
                fragment.saving = false;
                if (fragment.isAdded()) {
                    Toast.makeText(fragment.requireContext(),
                            success ? R.string.popo_image_saved : R.string.group_invite_qr_save_failed,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                throw new IllegalStateException("No save result of kind " + kind);
        }
    }
}
