package app.chat2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The online check of the reconnect backoff (MultiplexedHandler kind 9): asks the platform for the
 * active network each time, so the delay follows the device's connectivity as it is now.
 */
public final class NetworkStatus {
    /** Null when the device has no connectivity service; then the device counts as offline. */
    public final ConnectivityManager connectivityManager;

    public NetworkStatus(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True while the active network offers internet access. A missing service or a platform
     * failure counts as offline, as NetworkMonitor does.
     */
    public boolean getNet() {
        if (connectivityManager == null) {
            return false;
        }
        try {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException offline) {
            return false;
        }
    }
}
