/*
 * Runnable that hands a snapshot to a SessionCallback. The constructor's argument order sets kind,
 * and kind decides how a null result is treated.
 */
package app.chat2;

public final class ResultDispatch implements Runnable {
   public final int kind;
   public final SessionCallback callback;
   public final ConversationSnapshot3 result;

   /**
    * Kind 1 always calls onOpened, even with a null result.
    */
   public ResultDispatch(SessionCallback callback, ConversationSnapshot3 result) {
      this.kind = 1;
      this.callback = callback;
      this.result = result;
   }

   @Override
   public void run() {
      switch (this.kind) {
         case 0:
            SessionCallback callback = this.callback;
            ConversationSnapshot3 result = this.result;
            // Kind 0 turns a missing result into onFailure with the client's unavailable error.
            if (result != null) {
               callback.onOpened(result);
            } else {
               callback.onFailure(ChatClient.unavailableError());
            }
            return;
         default:
            this.callback.onOpened(this.result);
            return;
      }
   }

   public ResultDispatch(ConversationSnapshot3 result, SessionCallback callback) {
      this.kind = 0;
      this.result = result;
      this.callback = callback;
   }
}
