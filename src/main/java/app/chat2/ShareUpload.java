package app.chat2;

/**
 * The file upload of one shared item. `key` identifies it in the client's table of running uploads
 * (share session id and item index), so closing the share page can find and drop it.
 */
public final class ShareUpload {
    public final String key;
    public final ShareContent item;

    public ShareUpload(String key, ShareContent item) {
        this.key = key;
        this.item = item;
    }
}
