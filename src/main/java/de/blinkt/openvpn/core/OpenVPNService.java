/*
 * A VpnService that looks up the profile named by the UUID extra in ProfileManager, stops any
 * daemon it already runs, records the profile as connected, posts an ongoing notification and
 * starts a new OpenVpnDaemon on the profile's config text. The daemon is kept in mManagement for
 * callers bound through LocalBinder. The daemon calls endVpnService when it stops, which removes
 * the notification and stops the service.
 */
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activity.DisconnectVPN;

/**
 * Runs the chosen profile: started with its UUID it marks it connected, starts the daemon and
 * shows a notification whose tap opens DisconnectVPN.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "vpn_status";
    private final IBinder mBinder = new LocalBinder();
    private OpenVPNManagement mManagement;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind with START_SERVICE gets this local binder; other binds keep VpnService's own
        // handling.
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with no intent, or with a UUID unknown to this process, starts nothing.
        VpnProfile profile = intent == null ? null
                : ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            return START_NOT_STICKY;
        }
        if (mManagement != null) {
            // The old daemon is told to stop, with another connection following, before the new
            // one replaces it in mManagement.
            mManagement.stopVPN(true);
        }
        ProfileManager.setConnectedVpnProfile(this, profile);
        showNotification(profile);
        mManagement = new OpenVpnDaemon(this, profile.mConfig);
        return START_NOT_STICKY;
    }

    public OpenVPNManagement getManagement() {
        return mManagement;
    }

    /**
     * Called by the daemon once it has stopped.
     */
    void endVpnService() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        stopSelf();
    }

    private void showNotification(VpnProfile profile) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; recreating an existing channel with the same
        // values does nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent disconnect = new Intent(this, DisconnectVPN.class);
        // The pending intent fires from outside any activity, so the started activity needs a new
        // task.
        disconnect.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.drawable.ic_lock_outline_black_18dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(profile.mName)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, disconnect, PendingIntent.FLAG_IMMUTABLE));
        // The fixed id means each new connection replaces the previous notification instead of
        // adding one.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
