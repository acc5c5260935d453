package app.ui;

/**
 * What the RecipientsComposer sheet's send button sends, by kind: 10 forward the message to the
 * targets in `payload` (owner ForwardFragment), 13 the contact card in `payload` (owner
 * FriendPickerFragment), 16 the shared items to the target in `payload` (owner ShareFragment).
 */
public final class SheetAction {
    public final Object owner;
    public final Object payload;
    public final int kind;
    public final boolean flag;

    public SheetAction(Object owner, Object payload, int kind, boolean flag) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
        this.flag = flag;
    }
}
