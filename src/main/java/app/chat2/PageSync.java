package app.chat2;

import java.util.LinkedHashSet;

/**
 * The home-page sync that runs while conversation list pages are open (ChatClient.pageSync):
 * the open pages it feeds, and the running sync, which ChatClient.stopPageSync hands back for
 * cancelling once the last page has closed.
 */
public final class PageSync {
    public final LinkedHashSet<ConversationPage> pages = new LinkedHashSet<>();
    public final Cancellable sync;

    public PageSync(Cancellable sync) {
        this.sync = sync;
    }
}
