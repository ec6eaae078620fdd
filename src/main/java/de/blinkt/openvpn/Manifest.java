/*
 * Holds one custom permission name as a string constant.
 */
package de.blinkt.openvpn;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.adyog.truevpn.permission.C2D_MESSAGE";
    }
}
