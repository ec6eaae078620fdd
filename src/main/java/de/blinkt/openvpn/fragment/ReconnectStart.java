/*
 * Builds the preference screen from its XML resource. Changes are written by the preference
 * framework to the default shared preferences, so no code here writes them.
 */
package de.blinkt.openvpn.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.blinkt.openvpn.R;

/**
 * Switches reconnectStartPrefernce in the default preferences, the flag GeneralPrefernce shows as On or Off.
 */
public class ReconnectStart extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.reconnect_start);
    }
}
