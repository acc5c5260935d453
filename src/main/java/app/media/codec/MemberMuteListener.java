package app.media.codec;

import app.chat2.MemberEntry;
import app.chat2.ProtocolException;

/**
 * Hears how muting one group member ended (GroupProfileSession.muteMember): the member with the
 * group state the server returned, or the failure.
 */
public interface MemberMuteListener {
    void onResult(MemberEntry result);

    void onFailure(ProtocolException error);
}
