/*
 * Parses a two-party call from JSON and holds it as an immutable value. fromJson reads the
 * top-level call fields, then the two participants, then the local user's "self" block and the
 * optional timestamps, and rejects any malformed input with a ProtocolException. parseEnum is its
 * shared helper for enum-valued fields. getPeerUser picks the other party's DeviceInfo from the
 * parsed participants. markEnded builds a terminal copy instead of changing the instance.
 */
package app.chat2;

import app.compat.CompatHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DirectCall {
    public final String id;
    public final MediaKind mediaKind;
    public final CallState state;
    public final int version;
    public final String creatorId;
    public final List participants;
    public final CallRole selfRole;
    public final ParticipantStatus selfStatus;
    public final String selectedDeviceId;
    public final Long selfLeaseExpiresAt;
    public final Long ringDeadlineAt;
    public final Long leaseExpiresAt;
    public final Long answerExpiresAt;
    public final Long connectExpiresAt;
    public final Long startedAt;
    public final String endReason;

    public DirectCall(
            String id, MediaKind mediaKind, CallState state, int version, String creatorId,
            ArrayList participants, CallRole selfRole, ParticipantStatus selfStatus,
            String selectedDeviceId, Long selfLeaseExpiresAt, Long ringDeadlineAt,
            Long leaseExpiresAt, Long answerExpiresAt, Long connectExpiresAt,
            Long startedAt, String endReason) {
        this.id = id;
        this.mediaKind = mediaKind;
        this.state = state;
        this.version = version;
        this.creatorId = creatorId;
        // The list is wrapped with Collections.unmodifiableList, not copied, so the ArrayList
        // passed in must not change afterwards. The timestamp fields are nullable Longs, filled by
        // readNullableLong in fromJson.
        this.participants = Collections.unmodifiableList(participants);
        this.selfRole = selfRole;
        this.selfStatus = selfStatus;
        this.selectedDeviceId = selectedDeviceId;
        this.selfLeaseExpiresAt = selfLeaseExpiresAt;
        this.ringDeadlineAt = ringDeadlineAt;
        this.leaseExpiresAt = leaseExpiresAt;
        this.answerExpiresAt = answerExpiresAt;
        this.connectExpiresAt = connectExpiresAt;
        this.startedAt = startedAt;
        this.endReason = endReason;
    }

    /**
     * Reads the string at key, within the 32-character limit passed to readString, and upper-cases
     * it with Locale.US before Enum.valueOf. "active" therefore maps to ACTIVE whatever the device
     * locale is. An unknown name becomes a PROTOCOL_ERROR that names the key and keeps the
     * original exception as its cause.
     */
    public static Enum parseEnum(Class type, JSONObject source, String key) throws ProtocolException {
        String value = CompatHelper.readString(source, key, 32, false);
        try {
            return Enum.valueOf(type, value.toUpperCase(Locale.US));
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException(ErrorCode.PROTOCOL_ERROR, key + " is invalid", exception, 0);
        }
    }

    public static DirectCall fromJson(JSONObject source) throws ProtocolException {
        String id = CompatHelper.readString(source, "call_id", 32, false);
        // The id must be exactly 32 lower-case hex characters; upper-case hex fails the pattern.
        if (!id.matches("[a-f0-9]{32}")) {
            throw CompatHelper.protocolError("call_id is invalid");
        }
        // Any kind other than the literal "direct" is refused, which is why the participant count
        // below must be exactly two.
        if (!"direct".equals(CompatHelper.readString(source, "kind", 16, false))) {
            throw CompatHelper.protocolError("Only direct calls are supported by this client");
        }
        MediaKind mediaKind = (MediaKind) parseEnum(MediaKind.class, source, "media");
        CallState state = (CallState) parseEnum(CallState.class, source, "status");
        int version = CompatHelper.readIntInRange(source, "version", 1, Integer.MAX_VALUE);
        String creatorId = CompatHelper.readString(source, "creator_id", 64, false);
        JSONArray participantsSource = CompatHelper.readArray(source, "participants");
        if (participantsSource.length() != 2) {
            throw CompatHelper.protocolError("Direct call participants are invalid");
        }

        ArrayList participants = new ArrayList(2);
        for (int index = 0; index < participantsSource.length(); index++) {
            Object rawParticipant = participantsSource.opt(index);
            if (!(rawParticipant instanceof JSONObject)) {
                throw CompatHelper.protocolError("Call participant is invalid");
            }
            JSONObject participant = (JSONObject) rawParticipant;
            JSONObject user = CompatHelper.readObject(participant, "user");
            // The user_id and participant status are read only to validate them and are then
            // discarded. The stored SessionPair keeps a DeviceInfo built from nickname and avatar,
            // plus the role.
            CompatHelper.readString(user, "user_id", 64, false);
            String userNickname = CompatHelper.readString(user, "nickname", 80, false);
            String userAvatar = CompatHelper.readString(user, "avatar", 1024, true);
            DeviceInfo deviceInfo = new DeviceInfo(3, userNickname, userAvatar);
            CallRole role = (CallRole) parseEnum(CallRole.class, participant, "role");
            parseEnum(ParticipantStatus.class, participant, "status");
            participants.add(new SessionPair(deviceInfo, role));
        }

        JSONObject self = CompatHelper.readObject(source, "self");
        CallRole selfRole = (CallRole) parseEnum(CallRole.class, self, "role");
        ParticipantStatus selfStatus = (ParticipantStatus) parseEnum(ParticipantStatus.class, self, "status");
        String selectedDeviceId = CompatHelper.readValidatedString(self, "selected_device_id", 128, false);
        Long selfLeaseExpiresAt = CompatHelper.readNullableLong(self, "lease_expires_at");
        Long ringDeadlineAt = CompatHelper.readNullableLong(source, "ring_deadline_at");
        Long leaseExpiresAt = CompatHelper.readNullableLong(source, "lease_expires_at");
        Long answerExpiresAt = CompatHelper.readNullableLong(source, "answer_expires_at");
        Long connectExpiresAt = CompatHelper.readNullableLong(source, "connect_expires_at");
        Long startedAt = CompatHelper.readNullableLong(source, "started_at");
        Long endedAt = CompatHelper.readNullableLong(source, "ended_at");
        String endReason = CompatHelper.readValidatedString(source, "end_reason", 32, false);
        // ENDED must coincide with both ended_at and end_reason being present. For example, status
        // "ended" with a null end_reason throws, and so does status "active" with both fields set.
        // ended_at is checked here but not stored.
        if ((state == CallState.ENDED) != (endedAt != null && endReason != null)) {
            throw CompatHelper.protocolError("Call terminal state is inconsistent");
        }
        return new DirectCall(
                id, mediaKind, state, version, creatorId, participants, selfRole, selfStatus,
                selectedDeviceId, selfLeaseExpiresAt, ringDeadlineAt, leaseExpiresAt,
                answerExpiresAt, connectExpiresAt, startedAt, endReason);
    }

    public DeviceInfo getPeerUser() {
        // Any self role other than CALLER, including MEMBER, looks for the CALLER entry; a CALLER
        // looks for the CALLEE.
        CallRole peerRole = selfRole == CallRole.CALLER ? CallRole.CALLEE : CallRole.CALLER;
        for (Object rawParticipant : participants) {
            SessionPair participant = (SessionPair) rawParticipant;
            if (participant.profile == peerRole) {
                return participant.session;
            }
        }
        // If no participant has the peer role, for example when both entries share one role, the
        // first participant is returned. fromJson always supplies two entries.
        return ((SessionPair) participants.get(0)).session;
    }

    /** Marks this value copy terminal without mutating any previous snapshot. */
    public DirectCall markEnded(long endedAt, String endReason) {
        // State and self status become ENDED and endReason is replaced. Version and all timestamps
        // carry over, and the participants are copied into a fresh list before the constructor
        // wraps them.
        return new DirectCall(
                id,
                mediaKind,
                CallState.ENDED,
                version,
                creatorId,
                new ArrayList(participants),
                selfRole,
                ParticipantStatus.ENDED,
                selectedDeviceId,
                selfLeaseExpiresAt,
                ringDeadlineAt,
                leaseExpiresAt,
                answerExpiresAt,
                connectExpiresAt,
                startedAt,
                endReason);
    }
}
