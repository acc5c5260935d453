package app.media.codec;

/**
 * What a draft-store lookup found for one conversation (ChatClient.findDraft): primary is the
 * draft text, which the conversation list shows after its draft label.
 */
public final class LookupEntry {
    public final Object primary;

    public LookupEntry(Object primary) {
        this.primary = primary;
    }
}
