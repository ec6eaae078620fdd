/*
 * Activity that asks the user to confirm a VPN disconnect and, on confirmation, stops the VPN and
 * writes a disconnect record to Firebase. onResume binds to OpenVPNService and shows the dialog,
 * and the binder callback fills mService, which onClick uses only if it is already set. The
 * record's fields come from the "Prefss" shared preferences and are stored under the device's
 * ANDROID_ID and the saved session key. Both the button path and the cancel path end in finish().
 */
package de.blinkt.openvpn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.model.UserInformation;

public class DisconnectVPN extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private DatabaseReference mDatabase;
    protected OpenVPNService mService;
    SharedPreferences prefs;
    String session;
    String unique_id;
    /**
     * Binding completes asynchronously, so mService can still be null when the user taps a button;
     * onClick checks for that before stopping.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DisconnectVPN.this.mService = ((OpenVPNService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            DisconnectVPN.this.mService = null;
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mDatabase = FirebaseDatabase.getInstance().getReference();
        // The Settings.Secure ANDROID_ID becomes the per-device segment of the database path in
        // Writedisconnecteduser.
        this.unique_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause keep each bind paired with one unbind;
        // BIND_AUTO_CREATE creates the service if needed.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, this.mConnection, Context.BIND_AUTO_CREATE);
        // The dialog is built anew on every resume, so coming back to this activity shows it
        // again.
        showDisconnectDialog();
    }

    protected void onPause() {
        super.onPause();
        unbindService(this.mConnection);
    }

    private void showDisconnectDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_cancel);
            builder.setMessage("By signing out your vpn connection will be disconnected.");
            builder.setNegativeButton(android.R.string.no, this);
            builder.setPositiveButton(android.R.string.yes, this);
            builder.setOnCancelListener(this);
            builder.show();
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button disconnects; any other button skips straight to finish.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The profile is marked disconnected even when stopVPN is skipped because the
                    // service is unbound or has no management interface.
                    ProfileManager.setConntectedVpnProfileDisconnected(this);
                    if (this.mService != null && this.mService.getManagement() != null) {
                        this.mService.getManagement().stopVPN(false);
                    }
                }
                // Whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000, stored
                // as the record's date string.
                long currentseconds = System.currentTimeMillis() / 1000;
                this.prefs = getSharedPreferences("Prefss", MODE_PRIVATE);
                if (this.prefs != null) {
                    // A missing key yields the literal string "null", which passes the session !=
                    // null check in Writedisconnecteduser and becomes a path segment.
                    this.session = this.prefs.getString("key", "null");
                    String deviceid = this.prefs.getString("unique_id", "null");
                    String username = this.prefs.getString("userName", "null");
                    String email = this.prefs.getString("email", "null");
                    String date = String.valueOf(currentseconds);
                    String disconnd = this.prefs.getString("Connected_country_name", "null");
                    String bytein = this.prefs.getString("inval", "null");
                    String byteout = this.prefs.getString("outval", "null");
                    Writedisconnecteduser(deviceid, username, email, date, disconnd, bytein, byteout, this.session);
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
                FirebaseCrash.report(ex);
            }
        }
        finish();
    }

    /**
     * Stores a UserInformation at
     * VersionOne/Android/Statistics/ConnectionStatus/<ANDROID_ID>/Disconnected/<session>, so a
     * second write with the same session key overwrites the first. Both the check and the path use
     * the session field, not the sessionid parameter.
     */
    private void Writedisconnecteduser(String deviceid, String userName, String email, String date, String disconnectd, String downloadbytes, String uploadbytes, String sessionid) {
        try {
            if (this.session != null) {
                UserInformation user = new UserInformation(deviceid, userName, email, date, disconnectd, downloadbytes, uploadbytes, sessionid);
                this.mDatabase.child("VersionOne/Android/Statistics/ConnectionStatus").child(this.unique_id).child("Disconnected").child(this.session).setValue(user);
            }
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Cancelling, e.g. with Back, closes the activity without disconnecting or writing a record.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
