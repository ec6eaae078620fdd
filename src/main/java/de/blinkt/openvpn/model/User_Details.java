/*
 * Holds a user's credentials and profile for Firebase Realtime Database mapping, public field
 * names serving as keys; stored keys without a matching field are ignored on read.
 */
package de.blinkt.openvpn.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class User_Details {

    public String email;
    public String password;
    public String mUserName;
    public String mUid;

    public User_Details() {
        // Default constructor required for calls to DataSnapshot.getValue(User_Details.class)
    }

    /**
     * Leaves mUserName and mUid null.
     */
    public User_Details(String email, String password) {
        this.email = email;
        this.password = password;

    }

    public User_Details(String email, String password, String mUserName,String mUid) {
        this.email = email;
        this.password = password;
        this.mUserName = mUserName;
        this.mUid=mUid;

    }

}
