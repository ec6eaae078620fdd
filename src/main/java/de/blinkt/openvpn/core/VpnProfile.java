/*
 * Pairs a display name with config text and a random UUID made at construction.
 */
package de.blinkt.openvpn.core;

import java.util.UUID;

/**
 * One server's OpenVPN configuration, known by its name and UUID.
 */
public class VpnProfile {
    public final String mName;
    public final String mConfig;
    /**
     * Each new object gets a fresh id, so profiles with equal names and configs still differ.
     */
    public final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name, String config) {
        mName = name;
        mConfig = config;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    @Override
    public String toString() {
        return mName;
    }
}
