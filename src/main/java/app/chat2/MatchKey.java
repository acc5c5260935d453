/*
 * Pairs an id and a string key with a SessionTask and holds a pending list that starts empty. Both
 * constructor variants set the fields the same way.
 */
package app.chat2;

import java.util.ArrayList;

import app.session.SessionTask;
import app.auth.User;

public final class MatchKey {
   public final long id;
   public final String key;
   public final SessionTask snapshot;
   public final ArrayList pending;

   public MatchKey(long id, String key, SessionTask snapshot, int variant) {
      switch (variant) {
         case 1:
            this.pending = new ArrayList();
            this.id = id;
            this.key = key;
            this.snapshot = snapshot;
            return;
         default:
            this.pending = new ArrayList();
            this.id = id;
            this.key = key;
            this.snapshot = snapshot;
            return;
      }
   }

   /**
    * A match needs an equal id and key, plus the same argument and target user id on the task as
    * on the stored snapshot. It expects the argument to be a String and the target a User.
    */
   public static boolean matches(MatchKey match, long id, String key, SessionTask task) {
      if (match.id == id && match.key.equals(key)) {
         SessionTask snapshot = match.snapshot;
         if (((String) snapshot.argument).equals((String) task.argument)
               && ((String) ((User) snapshot.target).userId).equals((String) ((User) task.target).userId)) {
            return true;
         }
      }
      return false;
   }
}
