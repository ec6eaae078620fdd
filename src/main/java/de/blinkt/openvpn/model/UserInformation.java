/*
 * Holds one user record for the Firebase Realtime Database, each public field matching a child key
 * of the same name; the annotation makes reads skip stored keys with no matching field. Each
 * constructor fills a different subset, and fields it leaves out stay null.
 */
package de.blinkt.openvpn.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class UserInformation {
    public String email;
    public String username;
    public String connectedto;
    public String date;
    public String deviceid;
    public String disconnectedfrom;
    public String downloadbytes;
    public String uploadbytes;
    public String sessionid;

    public UserInformation() {
        // Default constructor required for calls to DataSnapshot.getValue(UserInformation.class)
    }

    public UserInformation(String date) {
        this.date = date;
    }

    public UserInformation(String email, String date, String username) {
        this.email = email;
        this.date = date;
        this.username = username;
    }

    /**
     * Argument order differs from the three-argument constructor, which takes email before
     * username; both are strings, so a swap compiles unnoticed.
     */
    public UserInformation(String username, String email,String date,String connectedTo, String sessionId) {
        this.username=username;
        this.email = email;
        this.date = date;
        this.connectedto=connectedTo;
        this.sessionid=sessionId;

    }

    /**
     * Byte counts are strings, so callers format them before passing and parse them after reading.
     */
    public UserInformation(String deviceId, String username, String email,String date,String disconnectedfrom,String downloadbytes,String uploadbytes, String sessionid) {
        this.deviceid=deviceId;
        this.username=username;
        this.email=email;
        this.date=date;
        this.disconnectedfrom=disconnectedfrom;
        this.downloadbytes=downloadbytes;
        this.uploadbytes=uploadbytes;
        this.sessionid=sessionid;
    }

}
