/*
 * On each connectivity broadcast, reports to one static listener whether the application's active
 * network is connected or connecting.
 */
package de.blinkt.openvpn.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.blinkt.openvpn.ICSOpenVPNApplication;

/**
 * Tells the listener that ICSOpenVPNApplication.setConnectivityListener set whenever the network
 * comes or goes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * There is one listener per process: a new assignment replaces the old one, and while it is
     * null broadcasts are ignored.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected());
        }
    }

    public static boolean isConnected() {
        // Uses the application instance instead of a passed context, so it can be called from
        // anywhere once the application exists.
        ConnectivityManager manager = (ConnectivityManager) ICSOpenVPNApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
