package de.blinkt.openvpn.core;

/**
 * Control of the running VPN daemon.
 */
public interface OpenVPNManagement {
    /**
     * Ends the connection; replaceConnection tells that another one follows at once.
     */
    void stopVPN(boolean replaceConnection);
}
