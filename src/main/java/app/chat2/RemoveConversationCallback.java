/*
 * Error callback for removing a conversation. It always clears the conversation from
 * removingConversations under the client lock. Only a CONVERSATION_NOT_FOUND error then applies
 * the stored directory update for the user.
 */
package app.chat2;

public final class RemoveConversationCallback implements ErrorCallback {
   public final ChatClient client;
   public final String conversationId;
   public final String userId;
   public final ReadSeqKey request;

   public RemoveConversationCallback(ChatClient client, String conversationId, String userId, ReadSeqKey request) {
      this.client = client;
      this.conversationId = conversationId;
      this.userId = userId;
      this.request = request;
   }

   @Override
   public void onError(ProtocolException error) {
      ChatClient client = this.client;
      String conversationId = this.conversationId;
      String userId = this.userId;
      ReadSeqKey request = this.request;
      synchronized (client.lock) {
         client.removingConversations.remove(conversationId);
      }
      // A null error, or any other code, stops after the removal mark is cleared.
      if (error != null && error.code == ErrorCode.CONVERSATION_NOT_FOUND) {
         client.directory.applyDirectoryUpdate(client.baseUrl, userId, request.update);
      }
   }
}
