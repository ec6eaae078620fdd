package com.google.firebase.crash;

import android.util.Log;

/**
 * STAND-IN for Firebase Crash Reporting, which can't be reached here: reports go to the log.
 */
public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
