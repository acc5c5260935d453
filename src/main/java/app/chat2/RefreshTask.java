/*
 * Runnable that handles the network becoming available again for one ChatClient generation and
 * network epoch; it does nothing when isCurrentNetwork rejects them. Under the client lock it
 * marks the network available, resets reconnect bookkeeping and increments networkEpoch. It calls
 * onNetworkRestored only if the network was previously unavailable, and always ends by waking the
 * scheduler and flushing the queue.
 */
package app.chat2;


public final class RefreshTask implements Runnable {
    public final SocketOwner owner;
    public final long generation;
    public final long epoch;

    public RefreshTask(SocketOwner voiceRecorder, long generation, long epoch) {
        this.owner = voiceRecorder;
        this.generation = generation;
        this.epoch = epoch;
    }

    @Override
    public final void run() {
        SocketOwner voiceRecorder = this.owner;
        long j = this.generation;
        long j2 = this.epoch;
        ChatClient client = (ChatClient) voiceRecorder.client;
        boolean z;
        ResyncRequest resync;
        ConnectionObserver observer;
        synchronized (client.lock) {
            if (!client.isCurrentNetwork(j, j2)) {
                return;
            }
            z = client.networkAvailable;
            client.networkAvailable = true;
            client.reconnectAttempts = 0;
            client.reconnectScheduled = false;
            client.networkEpoch += 1L;
            client.networkLost = false;
            int i = client.state;
            resync = null;
            if (i == 6) {
                observer = client.connectionObserver;
            } else {
                observer = null;
            }
            // In state 5, a resume already in progress is asked to repeat. In state 6, the
            // observer is notified and a resync is prepared to be sent outside the lock.
            if (i == 5) {
                if (client.resumeInProgress) {
                    client.resumeRequested = true;
                }
            } else if (i == 6) {
                resync = client.prepareResync(j, j2);
            }
        }
        if (!z) {
            client.onNetworkRestored();
        }
        if (observer != null) {
            observer.onNetworkAvailable();
            observer.resumeSync();
        }
        if (resync != null) {
            client.sendResync(resync);
        }
        client.scheduler.wake();
        client.flushQueue();
    }
}
