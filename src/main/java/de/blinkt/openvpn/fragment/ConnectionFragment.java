/*
 * Shows the tapped server's flag, under its shared transition name, and its country. It then
 * decodes the OpenVPN64 argument, saves it as a .ovpn file, registers a VpnProfile with
 * ProfileManager, and stores the tile position and country in Prefs. After VPN permission is
 * granted it starts OpenVPNService with the profile's UUID. While resumed, it listens to VpnStatus
 * and replaces itself with GridFragment on the UI thread once the level is connected.
 */
package de.blinkt.openvpn.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import de.blinkt.openvpn.MainActivity;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Connection screen: makes the tapped server's base64 config a profile, starts it through
 * OpenVPNService and, once the VPN is connected, puts the server grid back.
 */
public class ConnectionFragment extends Fragment implements VpnStatus.StateListener {
    /**
     * Tells the permission dialog's result apart in onActivityResult.
     */
    private static final int START_VPN_PROFILE = 70;
    private VpnProfile mProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_connection, container, false);
        Bundle args = getArguments();
        String country = args.getString("CountryName");
        ImageView flag = (ImageView) v.findViewById(R.id.connectionImage);
        flag.setImageBitmap((Bitmap) args.getParcelable("IMAGE"));
        if (Build.VERSION.SDK_INT >= 21) {
            // Transition names exist only from API 21.
            flag.setTransitionName(args.getString("TRANS_NAME"));
        }
        ((TextView) v.findViewById(R.id.connectionCountry)).setText(country);
        byte[] config;
        try {
            // Base64.DEFAULT accepts line breaks; malformed input throws IllegalArgumentException.
            config = Base64.decode(args.getString("OpenVPN64"), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            ((TextView) v.findViewById(R.id.connectionStatus)).setText(R.string.config_error);
            // Returning here leaves mProfile null and asks for no permission, so no service is
            // started.
            return v;
        }
        // MainActivity empties this folder at start.
        File dir = new File(Environment.getExternalStorageDirectory() + "/TrueVPN/VpnG");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, country + ".ovpn"))) {
            out.write(config);
        } catch (IOException e) {
            // A failed file write is only reported; the profile below is built from the bytes in
            // memory.
            FirebaseCrash.report(e);
        }
        // GridFragment finds the profile by the tile's transition name.
        mProfile = new VpnProfile(args.getString("TRANS_NAME") + " " + country, new String(config, Charset.forName("UTF-8")));
        // OpenVPNService looks the profile up here by UUID, so it must be added before the service
        // starts; each creation of this view adds a new profile.
        ProfileManager.getInstance(getActivity()).addProfile(mProfile);
        getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
                .putInt("positionVpn", Integer.parseInt(args.getString("TRANS_TEXT")))
                .putString("ipnamecorrect", country)
                .commit();
        // prepare returns null when the app already holds VPN permission; otherwise it returns the
        // system dialog that asks for it.
        Intent permission = VpnService.prepare(getActivity());
        if (permission != null) {
            startActivityForResult(permission, START_VPN_PROFILE);
        } else {
            // With permission already held, the result handler is called directly, so both routes
            // start the service the same way.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining the dialog starts nothing.
        if (requestCode == START_VPN_PROFILE && resultCode == Activity.RESULT_OK) {
            Intent start = new Intent(getActivity(), OpenVPNService.class);
            start.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, mProfile.getUUIDString());
            getActivity().startService(start);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener hears the current state at once, so resuming while already connected
        // shows the grid immediately.
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        VpnStatus.removeStateListener(this);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, final VpnStatus.ConnectionStatus level) {
        // VpnStatus calls from whatever thread updated it, so the work moves to the UI thread.
        // isAdded is checked inside because the fragment may be gone by the time the runnable
        // runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED && isAdded()) {
                    showGrid();
                }
            }
        });
    }

    private void showGrid() {
        Bundle args = getArguments();
        Bundle bundle = new Bundle();
        bundle.putString("TRANS_NAME", args.getString("TRANS_NAME"));
        bundle.putParcelable("IMAGE", args.getParcelable("IMAGE"));
        bundle.putString("TRANS_TEXT", args.getString("TRANS_TEXT"));
        // The position goes under both TRANS_TEXT and Trans_text.
        bundle.putString("Trans_text", args.getString("TRANS_TEXT"));
        MainActivity.GridFragment grid = new MainActivity.GridFragment();
        grid.setArguments(bundle);
        // The runnable can run after the activity has saved its state, where a plain commit would
        // throw.
        getFragmentManager().beginTransaction().replace(R.id.l3, grid).commitAllowingStateLoss();
    }
}
