/*
 * Builds the preference screen from its XML resource. The preference framework saves each change
 * to the default shared preferences, so this class stores nothing itself.
 */
package de.blinkt.openvpn.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.blinkt.openvpn.R;

/**
 * Switches diagonsticRefernce in the default preferences, the flag GeneralPrefernce shows as On or Off.
 */
public class DiagonsticVPN extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.diagonstic_vpn);
    }
}
