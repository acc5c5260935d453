/*
 * A callback whose behaviour depends on the kind and on the target object passed at construction,
 * with timeOffset reused for a different value in each role. It fires and empties a list of error
 * callbacks, picks a reconnect delay from network state and elapsed time, and gives rate-limited
 * haptic ticks. It also delivers session results and errors to the main activity and
 * username-lookup results to the username fragment. The activity and fragment paths drop stale
 * results: they compare timeOffset with the activity's current generation or the fragment's
 * request counter.
 */
package app.feedback;

import app.auth.ApiException;
import app.auth.AuthTask;
import app.auth.LoginSessionManager;
import app.auth.Session;
import app.auth.ResultCallback;
import app.chat2.ConfigHolder;
import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;
import app.chat2.ReleaseListener;
import app.chat2.ResultCallback3;
import app.home.sync.HomeSnapshotStore;
import android.os.VibrationEffect;
import app.ui.ViewUtils;
import app.ui.UserProfileFragment;
import app.ui.UsernameFragment;
import com.melnobex.host.MainActivity;
import app.chat2.NetworkStatus;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public final class MultiplexedHandler implements ResultCallback, ReleaseListener, ResultCallback3 {
   /**
    * onResult checks this only for 4 (session result for the activity); every other value takes
    * the username-fragment path.
    */
   public final int kind;
   public Object target;
   /**
    * Holds a request counter, a generation, a last-vibration time or a backoff start time,
    * depending on which role the instance plays.
    */
   public long timeOffset;

   public MultiplexedHandler(int arg1, Object arg2) {
      super();
      this.kind = arg1;
      this.target = arg2;
   }

   /**
    * Copying and then clearing before dispatch means each callback fires once, and any callback
    * added during dispatch waits for the next call.
    */
   public void notifyListeners(ProtocolException arg4) {
      ArrayList v0 = (ArrayList)this.target;
      ArrayList v1 = new ArrayList(v0);
      v0.clear();
      Iterator v0_1 = v1.iterator();
      while(true) {
         if(!v0_1.hasNext()) {
            return;
         }

         Object v1_1 = v0_1.next();
         ((ErrorCallback)v1_1).onError(arg4);
      }
   }

   /**
    * Offline gives 700 ms; online, the first call starts the clock, so 90 s later gives 1000, 200
    * s gives 2000, and past 300 s gives 4000.
    */
   public int getBackoffDelay() {
      if(!((NetworkStatus)this.target).getNet()) {
         return 700;
      }

      long v0 = SystemClock.uptimeMillis();
      if(this.timeOffset == -1L) {
         this.timeOffset = v0;
      }

      long v2 = v0 - this.timeOffset;
      if(v2 <= 120000L) {
         return 1000;
      }

      if(v2 <= 300000L) {
         return 2000;
      }

      return 4000;
   }

   @Override
   public void onFailure(ProtocolException arg4) {
      UsernameFragment v2 = (UsernameFragment)this.target;
      // A different counter means the fragment issued a newer request, so this failure is ignored.
      if(this.timeOffset != v2.requestCounter) {
         return;
      }

      v2.busy = false;
      v2.availability = null;
      v2.lastError = arg4;
      v2.updateViewState();
   }

   // Short haptic tick, at most once every 250 ms.
   @Override
   public void onReleased() {
      Object v0 = this.target;
      try {
         // Any RuntimeException from the vibrator is swallowed below, so haptics never break the
         // caller.
         if(!((Vibrator)v0).hasVibrator()) {
            return;
         }

         long v0_1 = SystemClock.elapsedRealtime();
         // timeOffset is the elapsedRealtime of the last tick: last at 1000, now 1200 gives 200 <
         // 250, so no vibration.
         if(v0_1 - this.timeOffset < 250) {
            return;
         }

         this.timeOffset = v0_1;
         // API 29+ uses the predefined tick, 26+ a 20 ms one-shot, and older releases the legacy
         // 20 ms call.
         if(Build.VERSION.SDK_INT >= 29) {
            ((Vibrator)this.target).vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
            return;
         }

         if(Build.VERSION.SDK_INT >= 26) {
            ((Vibrator)this.target).vibrate(VibrationEffect.createOneShot(20L, VibrationEffect.DEFAULT_AMPLITUDE));
            return;
         }

         ((Vibrator)this.target).vibrate(20L);
      }
      catch(RuntimeException v1) {
      }
   }

   @Override
   public void onResult(Object arg6) {
      switch(this.kind) {
         case 4: {
            Session v6 = (Session)arg6;
            MainActivity v0 = (MainActivity)this.target;
            // Cleared before the lifecycle checks, so the flag resets even when the result is
            // dropped.
            v0.startupRequested = false;
            if(!v0.isFinishing()) {
               if(!v0.isDestroyed()) {
                  // Results from an older generation are ignored.
                  if(v0.appState.isCurrentGeneration(this.timeOffset)) {
                     v0.created = false;
                     // Cancels the pending 30 s startup timeout now that a session arrived.
                     v0.mainHandler.removeCallbacks(v0.startupTask);
                     v0.updateUser(v6.user);
                     v0.account = v6;
                     v0.appState.runAsync(new HomeSnapshotStore(12, v0), new AuthTask(v0.appState, 1));
                  }

                  return;
               }

               return;
            }

            return;
         }
         default: {
            ConfigHolder v6_1 = (ConfigHolder)arg6;
            UsernameFragment v0_1 = (UsernameFragment)this.target;
            // Same stale-request guard as onFailure.
            if(this.timeOffset != v0_1.requestCounter) {
               return;
            }

            v0_1.busy = false;
            v0_1.lastError = null;
            // Without a profile config the holder is kept as availability info and the view
            // redraws.
            if(v6_1.config == null || (v6_1.config) == null) {
               v0_1.availability = v6_1;
               v0_1.updateViewState();
               return;
            }

            v0_1.availability = null;
            v0_1.username = null;
            // The profile replaces this fragment only when its id is neither -1 nor 0; otherwise a
            // short toast shows if the fragment still has a context.
            if(v0_1.getId() != -1 && v0_1.getId() != 0) {
               ViewUtils.replaceFragment(v0_1.getParentFragmentManager(), v0_1.getId(), UserProfileFragment.ofProfile(1, v6_1.config), "popo-profile", false);
               return;
            }

            Context v6_2 = v0_1.getContext();
            if(v6_2 == null) {
               return;
            }

            Toast.makeText(v6_2, 2131820842, 0).show();
         }
      }
   }

   @Override
   public void onError(ApiException arg7) {
      MainActivity v0 = (MainActivity)this.target;
      v0.startupRequested = false;
      if(!v0.isFinishing()) {
         if(!v0.isDestroyed()) {
            long v2 = this.timeOffset;
            if(v0.appState.isCurrentGeneration(v2)) {
               // An expired session logs out for this generation and skips the retry timer.
               if(arg7.isSessionExpired()) {
                  LoginSessionManager.getInstance(((Context)v0)).logout(v2);
                  return;
               }

               if(v0.created) {
                  if(v0.started) {
                     v0.mainHandler.removeCallbacks(v0.startupTask);
                     // The 30 s timeout restarts only while the activity is both created and
                     // started.
                     v0.mainHandler.postDelayed(v0.startupTask, 30000);
                  }
               }
            }
         }
      }
   }

   /**
    * Same fields as the next constructor, with the arguments in a different order.
    */
   public MultiplexedHandler(long arg1, Object arg3, int arg4) {
      super();
      this.kind = arg4;
      this.timeOffset = arg1;
      this.target = arg3;
   }

   public MultiplexedHandler(Object arg1, long arg2, int arg4) {
      super();
      this.kind = arg4;
      this.target = arg1;
      this.timeOffset = arg2;
   }

   /**
    * Kind 3: the list holds this first callback until notifyListeners fires it.
    */
   public MultiplexedHandler(long arg2, ErrorCallback arg4) {
      super();
      this.kind = 3;
      ArrayList v0 = new ArrayList();
      this.target = v0;
      this.timeOffset = arg2;
      v0.add(((Object)arg4));
   }

   public MultiplexedHandler(NetworkStatus arg2) {
      super();
      this.kind = 9;
      this.target = arg2;
      // -1 means the backoff clock has not started; getBackoffDelay sets it on the first online
      // call.
      this.timeOffset = -1;
   }
}
