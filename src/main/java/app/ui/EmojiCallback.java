package app.ui;

/**
 * Type of the emoji panel's action holder (PopoEmojiPanelView.actions). The panel and its cells
 * reach the chat screen through the holder itself (RemarkCallbacks.owner), so this type declares
 * no methods.
 */
public interface EmojiCallback {
}
