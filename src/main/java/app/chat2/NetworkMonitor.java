/*
 * Tracks whether the device has internet connectivity and pushes each change to a
 * ConnectivityListener. The constructor takes an initial reading from ConnectivityManager.
 * register then subscribes this object, using the default-network callback on API 24 and later and
 * an internet-capability request before that. Every callback funnels into updateNetworkState,
 * which updates under lock either the single default network or the set of available networks and
 * recomputes a boolean.
 */
package app.chat2;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.HashSet;
import java.util.Objects;

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    public final ConnectivityManager connectivityManager;
    public final ConnectivityListener stateListener;
    /**
     * Fixed at construction; selects the bookkeeping in updateNetworkState to match the callback
     * that register installs.
     */
    public final boolean supportsDefaultCallback;
    public final Object lock = new Object();
    public final HashSet availableNetworks = new HashSet();
    public Network defaultNetwork;
    /**
     * Initial guess from the constructor; it counts as connected until a callback clears it.
     */
    public boolean hasConnectivity;
    public boolean registered;

    public NetworkMonitor(Application app, ConnectionController connectionController) {
        boolean connected;
        Objects.requireNonNull(app, "application");
        this.connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                // getActiveNetwork needs API 23; older devices fall back to NetworkInfo.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    NetworkCapabilities capabilities = activeNetwork == null ? null
                            : connectivityManager.getNetworkCapabilities(activeNetwork);
                    connected = capabilities != null
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                } else {
                    android.net.NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    connected = info != null && info.isConnected();
                }
            } catch (RuntimeException ignore) {
                connected = false;
            }
        } else {
            connected = false;
        }
        this.stateListener = new ConnectivityListener(connected, connectionController);
        this.supportsDefaultCallback = android.os.Build.VERSION.SDK_INT >= 24;
        this.hasConnectivity = connected;
    }

    /**
     * Synchronized and guarded by registered, so the callback is added once; if registration
     * throws, registered stays false and a later call retries.
     */
    public synchronized void register() {
        if (registered || connectivityManager == null) {
            return;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                connectivityManager.registerDefaultNetworkCallback(this);
            } else {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                connectivityManager.registerNetworkCallback(request, this);
            }
            registered = true;
        } catch (RuntimeException ignore) {
        }
    }

    /**
     * Records one network event, then passes the recomputed state to the listener outside the
     * lock. Any event clears the initial guess, except the loss of an untracked network while a
     * network is still tracked or the guess is already cleared, which is ignored. Example on API
     * 24+: with guess true and no default, onLost for an unknown network clears the guess and
     * reports false.
     */
    public final void updateNetworkState(Network network, boolean connected) {
        boolean newState;
        synchronized (lock) {
            if (supportsDefaultCallback) {
                if (connected) {
                    defaultNetwork = network;
                    hasConnectivity = false;
                } else if (network.equals(defaultNetwork)) {
                    defaultNetwork = null;
                } else {
                    if (defaultNetwork != null || !hasConnectivity) {
                        return;
                    }
                    // Drop the initial connectivity guess once a callback reports a loss.
                    hasConnectivity = false;
                }
                // True when a default network is known or the initial guess still holds.
                newState = !(defaultNetwork == null && !hasConnectivity);
            } else {
                if (connected) {
                    availableNetworks.add(network);
                    hasConnectivity = false;
                } else {
                    boolean removed = availableNetworks.remove(network);
                    if (!removed && !hasConnectivity) {
                        return;
                    }
                    hasConnectivity = false;
                }
                // True while any network remains in the set or the guess holds.
                newState = !(availableNetworks.isEmpty() && !hasConnectivity);
            }
        }
        stateListener.l(newState);
    }

    @Override
    public final void onAvailable(Network network) {
        updateNetworkState(network, true);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        updateNetworkState(network, capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    }

    @Override
    public final void onLost(Network network) {
        updateNetworkState(network, false);
    }

    /**
     * Clears all tracking and reports offline unconditionally.
     */
    @Override
    public final void onUnavailable() {
        synchronized (lock) {
            hasConnectivity = false;
            defaultNetwork = null;
            availableNetworks.clear();
        }
        stateListener.l(false);
    }
}
