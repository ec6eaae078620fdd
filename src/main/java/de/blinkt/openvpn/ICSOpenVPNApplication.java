/*
 * Application subclass that, when the process starts, stores itself for getInstance, applies
 * PRNGFixes and hands the app cache directory to VpnStatus.initLogCache. getInstance returns null
 * until onCreate has run.
 */
package de.blinkt.openvpn;

import android.app.Application;

import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.provider.ConnectivityReceiver;

public class ICSOpenVPNApplication extends Application  {
    private static ICSOpenVPNApplication mInstance;
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        PRNGFixes.apply();
        VpnStatus.initLogCache(getApplicationContext().getCacheDir());
    }

    public static synchronized ICSOpenVPNApplication getInstance() {
        return mInstance;
    }

    /**
     * Writes ConnectivityReceiver's static field, so only one listener is held per process and a
     * later call replaces the earlier one.
     */
    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }


}
