/*
 * Builds the preference screen from its XML resource. The preference framework writes each change
 * to the default shared preferences, so nothing here stores values.
 */
package de.blinkt.openvpn.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.blinkt.openvpn.R;

/**
 * Switches connectBootRefernce in the default preferences, the flag GeneralPrefernce shows as On or Off.
 */
public class ConnectOnBoot extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.connect_on_boot);
    }
}
