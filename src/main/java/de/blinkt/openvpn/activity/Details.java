/*
 * Plain data holder with four public fields and no behavior.
 */
package de.blinkt.openvpn.activity;

public class Details {
    public int drawable;
    public String drawableBg;
    public String group;
    public String status;
}
