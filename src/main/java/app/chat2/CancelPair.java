/*
 * Keeps two cancellable handles behind one cancelled flag, guarded by the pair's own monitor.
 * Every method reads or changes that flag under the lock, but calls cancel on handles only after
 * releasing it.
 */
package app.chat2;

/** Cancels both attached handles; a handle attached after cancellation is cancelled at once. */
public final class CancelPair implements Cancellable {
    public Cancellable first, second; public boolean cancelled;
    public static void setFirst(CancelPair pair, Cancellable value) { boolean wasCancelled; synchronized(pair) { wasCancelled=pair.cancelled; if(!wasCancelled) pair.first=value; } if(wasCancelled) value.cancel(); } public static void setSecond(CancelPair pair, Cancellable value) { boolean wasCancelled; synchronized(pair) { wasCancelled=pair.cancelled; if(!wasCancelled) pair.second=value; } if(wasCancelled) value.cancel(); }
    @Override public final void cancel() {
        // The handles are taken out and nulled under the lock, so only the first caller sees them.
        // The early return makes a second cancel do nothing.
        Cancellable a, b; synchronized(this) { if(cancelled) return; cancelled=true; a=first; b=second; first=second=null; }
        if(a!=null) a.cancel(); if(b!=null) b.cancel();
    }
    /**
     * markCancelled sets the flag and drops both handles without cancelling them. It returns true
     * only for the call that flipped the flag.
     */
    public static boolean isActive(CancelPair pair){synchronized(pair){return !pair.cancelled;}} public static boolean markCancelled(CancelPair pair){synchronized(pair){if(pair.cancelled)return false; pair.cancelled=true; pair.first=pair.second=null; return true;}}
}
