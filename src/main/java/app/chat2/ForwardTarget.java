/*
 * Identifies one conversation a message can be forwarded to, with its type, display name and
 * avatar. fromConversation builds one from a home-list conversation. create validates and
 * normalizes user-supplied values and throws ProtocolException on bad input. Equality and hashing
 * use all four fields, and ForwardSession relies on them when matching outcomes.
 */
package app.chat2;


import java.util.Objects;

public final class ForwardTarget {

    public final String conversationId;

    public final int type;

    public final String name;

    public final String avatar;

    public ForwardTarget(final String conversationId, final int type, final String name, final String avatar) {
        this.conversationId = conversationId;
        this.type = type;
        this.name = name;
        this.avatar = avatar;
    }

    /**
     * Conversation type 2 is kept, and every other type maps to 1.
     */
    public static ForwardTarget fromConversation(final Conversation conversation) {
        return new ForwardTarget(
                conversation.conversationId,
                conversation.type != 2 ? 1 : 2,
                conversation.name,
                conversation.avatar
        );
    }

    public static ForwardTarget create(final int type,
                                final String conversationId,
                                final String displayName,
                                final String avatarUrl) throws ProtocolException {
        final ErrorCode invalid = ErrorCode.INVALID_ARGUMENT;
        ArgChecks.checkNotNull(type, "type");
        final String normalizedId;

        try {
            Objects.requireNonNull(conversationId, "conversationId");
            // The id is normalized through MessageQuery. A rejected id is rethrown as an
            // invalid-argument ProtocolException.
            normalizedId = MessageQuery.forConversation(conversationId).conversationId;
        } catch (final IllegalArgumentException e) {
            throw new ProtocolException(invalid, "Forward target conversationId is invalid", e, 0);
        }

        Objects.requireNonNull(displayName, "name");
        final String name = displayName.trim();
        final int length = name.length();
        // The name is trimmed and must hold 1 to 100 code points, so a character outside the BMP
        // counts once.
        if (name.isEmpty() || name.codePointCount(0, length) > 100) {
            throw new ProtocolException(invalid, "Forward target name is invalid");
        } else {
            Objects.requireNonNull(avatarUrl, "avatar");
            // The limit counts UTF-16 chars; an empty avatar is accepted.
            if (avatarUrl.length() > 1024) {
                throw new ProtocolException(invalid, "Forward target avatar is invalid");
            } else {
                return new ForwardTarget(normalizedId, type, name, avatarUrl);
            }
        }
    }

    @Override
    public final boolean equals(final Object that) {
        boolean equal = true;
        if (this != that) {
            if (!(that instanceof ForwardTarget)) {
                return false;
            }

            final ForwardTarget other = (ForwardTarget) that;
            final String otherId = other.conversationId;
            if (!this.conversationId.equals(otherId)
                    || this.type != other.type
                    || !this.name.equals(other.name)
                    || !this.avatar.equals(other.avatar)) {
                equal = false;
            }
        }

        return equal;
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, keeping the two consistent.
        final Integer typeBoxed = ArgChecks.toInteger(this.type);
        return Objects.hash(this.conversationId, typeBoxed, this.name, this.avatar);
    }
}
