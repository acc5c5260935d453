/*
 * Runnable with two modes chosen by kind. Kind 0 loads a cache entry from the server, but only
 * while the store still treats that id range and key as pending. Any other kind forwards a
 * realtime event with its id range to the ChatClient that owns the socket.
 */
package app.chat2;

import java.io.IOException;


public final class DispatchTask2 implements Runnable {
   public final int kind;
   public final Object owner;
   public final long startId;
   public final long endId;
   public final Object payload;

   public DispatchTask2(Object owner, long startId, long endId, Object payload, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.startId = startId;
      this.endId = endId;
      this.payload = payload;
   }

   @Override
   public void run() {
      switch (this.kind) {
         case 0: {
            CacheKey cacheKey = (CacheKey) this.payload;
            ConversationStore store = (ConversationStore) this.owner;
            long startId = this.startId;
            long endId = this.endId;
            // If the range is no longer current, nothing is loaded and the pending key is left as
            // it is.
            if (store.isPendingCurrent(startId, endId, cacheKey)) {
               try {
                  ((ConversationSyncClient) store.client).loadFromServer(cacheKey.endpoint, cacheKey.name);
               } catch (IOException | RuntimeException ignored) {
               } finally {
                  // The pending key is cleared even when the load throws, so a failed load does
                  // not leave the entry pending.
                  store.clearPendingKey(startId, endId, cacheKey);
               }
            }
            return;
         }
         default: {
            SocketOwner recorder = (SocketOwner) this.owner;
            RealtimeEvent realtime = (RealtimeEvent) this.payload;
            ((ChatClient) recorder.client).deliverRealtime(this.startId, this.endId, realtime);
            return;
         }
      }
   }
}
