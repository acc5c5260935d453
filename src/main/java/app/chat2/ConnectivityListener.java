package app.chat2;

/**
 * NetworkMonitor's view of connectivity: remembers whether the device was online and, when it
 * comes back online, runs a RefreshTask on the client's queue (reset the reconnect backoff,
 * resync a ready connection, reconnect a waiting one). Going offline marks the network lost.
 */
public final class ConnectivityListener {
    public final ConnectionController controller;
    public boolean online;

    public ConnectivityListener(boolean initial, ConnectionController controller) {
        this.online = initial;
        this.controller = controller;
    }

    /** Called with every connectivity change; only a change of state acts. */
    public void l(boolean nowOnline) {
        ChatClient client = controller.connection;
        synchronized (this) {
            if (online == nowOnline) {
                return;
            }
            online = nowOnline;
        }
        if (!nowOnline) {
            client.onNetworkLost();
            return;
        }
        long gen;
        long epoch;
        synchronized (client.lock) {
            gen = client.generation;
            epoch = client.networkEpoch;
        }
        client.taskQueue.submit(new RefreshTask(new SocketOwner(client, gen, epoch, null), gen, epoch));
    }
}
