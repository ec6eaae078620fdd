/*
 * Preference screen built from R.xml.general_prefernce, where each of three entries swaps the
 * host's containerSettingsFragment for a detail fragment. reconnectVpn opens ReconnectStart,
 * reconnectStartUp opens DiagonsticVPN and bootVPn opens ConnectOnBoot. onCreate also sets the
 * action bar title, which needs the host to be an AppCompatActivity with a support action bar, as
 * SettingsActivity is. It then writes "On" or "Off" into each entry's summary from default shared
 * preferences.
 */
package de.blinkt.openvpn.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import de.blinkt.openvpn.R;

public class GeneralPrefernce extends PreferenceFragment {
    Preference connectionServer;
    String mBgImage;
    Preference mBootVpn;
    Preference mStartUpPrefernce;
    Preference mVpnTextPrefernce;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.mBgImage = bundle.getString("bg_Image");
        }
        addPreferencesFromResource(R.xml.general_prefernce);
        this.mVpnTextPrefernce = findPreference("reconnectVpn");
        this.mVpnTextPrefernce.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The replace is not added to the back stack, so Back leaves the activity instead
                // of returning here. Returning false leaves the click open to default handling.
                GeneralPrefernce.this.getFragmentManager().beginTransaction().replace(R.id.containerSettingsFragment, new ReconnectStart()).commit();
                return false;
            }
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Settings");
        this.mStartUpPrefernce = findPreference("reconnectStartUp");
        this.mStartUpPrefernce.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                GeneralPrefernce.this.getFragmentManager().beginTransaction().replace(R.id.containerSettingsFragment, new DiagonsticVPN()).commit();
                return false;
            }
        });
        this.mBootVpn = findPreference("bootVPn");
        this.mBootVpn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                GeneralPrefernce.this.getFragmentManager().beginTransaction().replace(R.id.containerSettingsFragment, new ConnectOnBoot()).commit();
                return false;
            }
        });
        this.connectionServer = findPreference("connect");
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (mPrefs != null) {
            // Each summary reads a different key from its own preference key, e.g. the
            // reconnectStartUp entry shows diagonsticRefernce, and an absent key shows "Off".
            boolean mKey = mPrefs.getBoolean("diagonsticRefernce", false);
            boolean mKeyConnect = mPrefs.getBoolean("connectBootRefernce", false);
            boolean mKeyReConnect = mPrefs.getBoolean("reconnectStartPrefernce", false);
            if (mKey) {
                this.mStartUpPrefernce.setSummary("On");
            } else {
                this.mStartUpPrefernce.setSummary("Off");
            }
            if (mKeyConnect) {
                this.mBootVpn.setSummary("On");
            } else {
                this.mBootVpn.setSummary("Off");
            }
            if (mKeyReConnect) {
                this.mVpnTextPrefernce.setSummary("On");
            } else {
                this.mVpnTextPrefernce.setSummary("Off");
            }
        }
    }

    /**
     * Summaries are not refreshed here, so they keep the values read in onCreate until this
     * fragment is created again.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
