/*
 * Cancellable whose meaning depends on kind, with the untyped fields cast to match. Kind 0 cancels
 * one Waiter of a PendingRequest held in a ConversationStore. Any other kind cancels one
 * ChangeFlags listener of a ChannelState in a ChatClient. In both cases the shared request or
 * channel is dropped only when no live waiter or listener remains, and all state changes happen
 * under the owner's lock.
 */
package app.chat2;

public final class CancelTask implements Cancellable {
   public final int kind;
   public final Object owner;
   public final Object call;
   public final Object listener;

   public CancelTask(Object owner, Object call, Object listener, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.call = call;
      this.listener = listener;
   }

   private void unregisterCall() {
      ConversationStore store = (ConversationStore) this.owner;
      PendingRequest request = (PendingRequest) this.call;
      Waiter waiter = (Waiter) this.listener;
      synchronized (store.lock) {
         // A waiter that is already cancelled or delivered makes this a no-op, so repeated cancel
         // calls change nothing.
         if (!waiter.cancelled && !waiter.delivered) {
            waiter.cancelled = true;
            for (Object item : request.waiters) {
               Waiter other = (Waiter) item;
               if (!other.cancelled && !other.delivered) {
                  return;
               }
            }
            // No live waiter is left, so the request itself is dropped.
            if (store.conversations.get(request.key) == request) {
               store.conversations.remove(request.key);
            }
         }
      }
   }

   @Override
   public void cancel() {
      switch (this.kind) {
         case 0:
            this.unregisterCall();
            return;
         default: {
            ChatClient client = (ChatClient) this.owner;
            ChannelState channel = (ChannelState) this.call;
            ChangeFlags flags = (ChangeFlags) this.listener;
            CancellableRequest connection;
            synchronized (client.lock) {
               // A listener that is already dirty or pending returns early, so it also skips
               // releaseChannel below.
               if (flags.dirty || flags.pending) {
                  return;
               }
               flags.dirty = true;
               boolean active = false;
               for (Object item : channel.pending) {
                  ChangeFlags other = (ChangeFlags) item;
                  if (!other.dirty && !other.pending) {
                     active = true;
                     break;
                  }
               }
               connection = null;
               // The channel is torn down once no other listener is still live.
               if (!active) {
                  // The channel is marked sent, removed from pendingChannels, and its connection
                  // detached, so that nothing else can pick it up.
                  channel.sent = true;
                  client.pendingChannels.remove(channel.localKey);
                  connection = channel.connection;
                  channel.connection = null;
               }
            }
            // The detached connection is cancelled after the lock is released.
            if (connection != null) {
               connection.cancel();
            }
            client.releaseChannel(channel.listener.conversationId);
            return;
         }
      }
   }
}
