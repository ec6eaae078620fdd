/*
 * Keeps the profiles in one in-memory list, found by UUID string, plus a static slot for the
 * profile the service last marked connected. Nothing is persisted, so both start empty in a new
 * process.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiles made in this process and the one the VPN service last connected.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private static VpnProfile mLastConnectedVpn;
    private final List<VpnProfile> profiles = new ArrayList<>();

    /**
     * The context is unused; synchronization makes concurrent first calls share one instance.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public List<VpnProfile> getProfiles() {
        return profiles;
    }

    public void addProfile(VpnProfile profile) {
        profiles.add(profile);
    }

    /**
     * A linear scan that returns the first match; a null or unknown uuid gives null.
     */
    public VpnProfile get(String uuid) {
        for (VpnProfile profile : profiles) {
            if (profile.getUUIDString().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }

    public static VpnProfile getLastConnectedVpn() {
        return mLastConnectedVpn;
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        mLastConnectedVpn = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        mLastConnectedVpn = null;
    }
}
