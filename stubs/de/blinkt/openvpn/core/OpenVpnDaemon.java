package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.R;

/**
 * STAND-IN for the native OpenVPN daemon, which can't run here. It opens no tunnel and passes no
 * traffic: it reports connecting, then connected when the config names a remote (not connected
 * otherwise); while it runs, a byte count of zero every two seconds; once stopped, not connected
 * and its last byte count.
 */
class OpenVpnDaemon implements OpenVPNManagement {
    private static final long BYTE_COUNT_INTERVAL_MS = 2000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final OpenVPNService mService;
    private final Runnable mByteCount = new Runnable() {
        @Override
        public void run() {
            VpnStatus.updateByteCount(0, 0);
            mHandler.postDelayed(this, BYTE_COUNT_INTERVAL_MS);
        }
    };

    OpenVpnDaemon(OpenVPNService service, final String config) {
        mService = service;
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        mHandler.postDelayed(mByteCount, BYTE_COUNT_INTERVAL_MS);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only checks that some line's first word is remote followed by another token;
                // unlike OpenVPN, which must reach that host before reporting connected, nothing
                // here contacts it.
                if (config.matches("(?s)(.*\n)?\\s*remote\\s+\\S+.*")) {
                    VpnStatus.updateStateString("CONNECTED", "", R.string.state_connected,
                            VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                } else {
                    stopVPN(false);
                }
            }
        });
    }

    @Override
    public void stopVPN(boolean replaceConnection) {
        mHandler.removeCallbacksAndMessages(null);
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess,
                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnStatus.updateByteCount(0, 0);
        if (!replaceConnection) {
            mService.endVpnService();
        }
    }
}
