/*
 * Adapts SessionCallback events into ConversationSession.applyLoadResult calls, carrying a fixed
 * mode and the refresh and cache-only flags chosen when the callback was created.
 */
package app.chat2;

public final class ResponseCallback implements SessionCallback {
   public final ConversationSession owner;
   public final int mode;
   public final boolean forceRefresh;
   public final boolean cacheOnly;

   public ResponseCallback(ConversationSession owner, int mode, boolean forceRefresh, boolean cacheOnly) {
      this.owner = owner;
      this.mode = mode;
      this.forceRefresh = forceRefresh;
      this.cacheOnly = cacheOnly;
   }

   /**
    * A failure passes no snapshot and the error, with the final flag true.
    */
   @Override
   public void onFailure(ProtocolException error) {
      boolean forceRefresh = this.forceRefresh;
      boolean cacheOnly = this.cacheOnly;
      ConversationSession.applyLoadResult(owner, mode, forceRefresh, cacheOnly, null, error, true);
   }

   /**
    * Opened passes the snapshot with no error and the final flag true.
    */
   @Override
   public void onOpened(ConversationSnapshot3 snapshot) {
      boolean forceRefresh = this.forceRefresh;
      boolean cacheOnly = this.cacheOnly;
      ConversationSession.applyLoadResult(owner, mode, forceRefresh, cacheOnly, snapshot, null, true);
   }

   /**
    * Closed differs from opened only in passing false as the final flag.
    */
   @Override
   public void onClosed(ConversationSnapshot3 snapshot) {
      boolean forceRefresh = this.forceRefresh;
      boolean cacheOnly = this.cacheOnly;
      ConversationSession.applyLoadResult(owner, mode, forceRefresh, cacheOnly, snapshot, null, false);
   }
}
